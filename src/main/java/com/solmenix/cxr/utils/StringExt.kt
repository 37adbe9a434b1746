package com.solmenix.cxr.utils

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan

import androidx.core.content.res.ResourcesCompat
import androidx.core.util.PatternsCompat

import com.solmenix.cxr.SolmenixApplication

/**
 * Checks whether the current string is a valid email address
 * @receiver String is a valid email
 */
fun String.isValidEmail(): Boolean =
    this.isNotEmpty() && PatternsCompat.EMAIL_ADDRESS.matcher(this).matches()

/**
 * Returns a SpannableString for the relevant reading
 * @param font The font resource ID
 * @param relativeSize The relative size of the text
 * @param characterSpacing The character spacing if applicable
 * @param bold If the text should be bold
 */
fun String.getReadingStyledText(
    font: Int,
    relativeSize: Float = 1f,
    characterSpacing: Float? = null,
    bold: Boolean = false
): SpannableString {
    val string = SpannableString(this)
    // The font is loaded through the application instance. The !! throws if it can't be loaded,
    // but only when bold is false.
    val typeFace = ResourcesCompat.getFont(SolmenixApplication.instance, font)
    // StyleSpan applies only the typeface's style, bold or italic, and not the font family itself.
    string.setSpan(
        StyleSpan(if (bold) Typeface.BOLD else typeFace!!.style),
        0,
        this.length,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
    )

    // 1f keeps the current size and 1.5f draws it at 150%.
    string.setSpan(RelativeSizeSpan(relativeSize), 0, this.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

    if (characterSpacing != null) {
        // Like the other spans, this covers the whole string, which for an empty string is a
        // zero-length range.
        string.setSpan(LetterSpacingSpan(characterSpacing), 0, this.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return string
}
