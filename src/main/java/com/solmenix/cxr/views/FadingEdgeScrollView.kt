/*
 * ScrollView whose top and bottom fading edges can each be switched off from layout attributes.
 * Both flags are read once at construction and default to true. The strength overrides return 0
 * for a disabled edge, so no fade is drawn there. Enabled edges keep ScrollView's own strength.
 */
package com.solmenix.cxr.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView
import com.solmenix.cxr.R

class FadingEdgeScrollView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ScrollView(context, attrs, defStyleAttr) {

    private val topFadingEdgeVisible: Boolean
    private val bottomFadingEdgeVisible: Boolean

    init {
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.FadingEdgeScrollView, 0, 0)

        topFadingEdgeVisible = typedArray.getBoolean(R.styleable.FadingEdgeScrollView_topFadingEdgeVisible, true)
        bottomFadingEdgeVisible = typedArray.getBoolean(R.styleable.FadingEdgeScrollView_bottomFadingEdgeVisible, true)
        // The flags are copied into fields, so the array can be recycled straight away.
        typedArray.recycle()
    }

    override fun getTopFadingEdgeStrength(): Float {
        return if (topFadingEdgeVisible) {
            super.getTopFadingEdgeStrength()
        } else 0F
    }

    override fun getBottomFadingEdgeStrength(): Float {
        return if (bottomFadingEdgeVisible) {
            super.getBottomFadingEdgeStrength()
        } else 0F
    }
}
