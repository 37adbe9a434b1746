/*
 * Sets a fixed letterSpacing, measured in ems, on the paint for both measuring and drawing. This
 * keeps the measured text width consistent with the drawn glyphs.
 */
package com.solmenix.cxr.utils

import android.os.Parcel
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

class LetterSpacingSpan(val letterSpacing: Float) : MetricAffectingSpan() {

    /**
     * Reads exactly one float from the parcel as the spacing.
     */
    constructor(src: Parcel) : this(src.readFloat())

    override fun updateDrawState(ds: TextPaint) = apply(ds)

    override fun updateMeasureState(paint: TextPaint) = apply(paint)

    private fun apply(paint: TextPaint) {
        paint.letterSpacing = letterSpacing
    }
}
