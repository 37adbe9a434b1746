package com.solmenix.cxr.utils

import android.content.res.Resources
import android.util.TypedValue

import kotlin.math.roundToInt

/**
 * Converts dp to pixels
 */
fun Resources.dp2px(dp: Float): Int =
    TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp,
        displayMetrics
    ).roundToInt()

/**
 * Converts sp to pixels
 */
fun Resources.sp2px(sp: Float): Int =
    TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP,
        sp,
        displayMetrics
    ).roundToInt()

/**
 * Check if the text resize is enabled for the user to be used accordingly for layout accessibility purposes
 */
fun Resources.isSmallerTextEnabled(): Boolean {
    // sp scales with the user's font size setting and dp does not. At density 2 with font scale
    // 0.85, 24sp rounds to 41px and 24dp is 48px, so the result is true.
    val sp24InPx = sp2px(24.0f).toFloat()
    val dp24InPx = dp2px(24.0f).toFloat()
    return sp24InPx < dp24InPx
}
