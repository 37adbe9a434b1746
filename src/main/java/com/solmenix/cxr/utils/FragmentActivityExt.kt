/*
 * Shows dialogs from an activity by passing every argument straight to the dialog's newInstance
 * factory and then showing the result. Both functions attach the dialog to the activity's
 * supportFragmentManager, under SolmenixDialog.tag or the literal "FullScreenLottieDialog".
 */
package com.solmenix.cxr.utils

import androidx.fragment.app.FragmentActivity

fun FragmentActivity.showSolmenixDialog(
    title: String,
    message: String?,
    useAutoLinks: Boolean = false,
    primaryCTA: String,
    secondaryCTA: String? = null,
    lottieResId: Int = 0,
    loopLottieAnim: Boolean = false,
    imageResId: Int = 0,
    listener: SolmenixDialog.SolmenixDialogListener,
) {

    val dialog = SolmenixDialog.newInstance(
        title,
        message,
        useAutoLinks,
        primaryCTA,
        secondaryCTA,
        lottieResId,
        loopLottieAnim,
        imageResId,
        listener
    )
    dialog.show(supportFragmentManager, SolmenixDialog.tag)
}

fun FragmentActivity.showLottieDialog(
    lottieResId: Int, message: String,
    listener: FullScreenLottieDialogListener
) {
    FullScreenLottieDialog.newInstance(lottieResId, message, listener).show(
        supportFragmentManager, "FullScreenLottieDialog"
    )
}
