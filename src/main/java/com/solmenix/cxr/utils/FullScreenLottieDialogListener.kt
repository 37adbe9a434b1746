/*
 * Callback fired once the full-screen Lottie dialog's delayed completion runs.
 */
package com.solmenix.cxr.utils

interface FullScreenLottieDialogListener {
    fun onAnimationComplete()
}
