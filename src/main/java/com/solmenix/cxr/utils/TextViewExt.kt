/*
 * Text styling helpers for TextView: underlining through paint flags, bolding a substring in
 * place, and building a gray-colored span over a range.
 */
package com.solmenix.cxr.utils

import android.graphics.Paint
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.solmenix.cxr.R

fun TextView.underlineText() {
    this.paintFlags = this.paintFlags or Paint.UNDERLINE_TEXT_FLAG
}

fun TextView.boldenSubstring(text: String) {
    val indexOfSpan = this.text.indexOf(text)
    val boldSpan = StyleSpan(Typeface.BOLD)
    // Bolds only the first match; an empty or absent substring leaves the text unchanged. For "Pay
    // now" and "now", the span covers 4 to 7.
    if (indexOfSpan >= 0 && text.length >= 1) {
        val builder = SpannableStringBuilder(this.text)
        val spanRange = indexOfSpan .. indexOfSpan + text.length
        builder.setSpan(boldSpan, spanRange.start, spanRange.endInclusive, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        this.text = builder
    }
}

fun TextView.darkenText(string: String, indexStart: Int, indexEnd: Int): SpannableString {
    val color = this.context.let { ContextCompat.getColor(it, R.color.textGray) }
    val span = SpannableString(string)

    // The span is applied to the given string, not to this view's text, so the returned value must
    // be set by the caller.
    span.setSpan(ForegroundColorSpan(color), indexStart, indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    return span
}
