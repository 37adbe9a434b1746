/*
 * Renders a small badge whose card background, text colour and label switch between two fixed
 * styles, credit or debit. Construction inflates the layout into this view, finds the card and
 * text children, then reads the isCredit XML attribute and applies the matching style. Later calls
 * to setIsCredit restyle the badge in place.
 */
package com.solmenix.cxr.bills.history

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.solmenix.cxr.R

class CreditDebitBadgeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val cardView: CardView
    private val textView: TextView

    init {
        inflate(context, R.layout.item_bills_credit_debit_badge, this)
        cardView = findViewById(R.id.creditDebitBadgeCardView)
        textView = findViewById(R.id.creditDebitBadgeTextView)

        // This must run after both child views are assigned, because applying the attribute calls
        // setIsCredit, which writes to them.
        applyAttributes(attrs, context)
    }

    /**
     * The chosen style's colour and string resource ids are resolved against the current context
     * on every call, so the badge can be flipped any number of times.
     */
    fun setIsCredit(isCredit: Boolean) {
        val style = if (isCredit) creditStyle else debitStyle

        cardView.setCardBackgroundColor(ContextCompat.getColor(context, style.backgroundColor))
        textView.setTextColor(ContextCompat.getColor(context, style.textColor))
        textView.text = context.getString(style.badgeText)
    }

    private fun applyAttributes(attrs: AttributeSet?, context: Context) {
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.CreditDebitBadgeView, 0, 0)

        typedArray.run {
            try {
                // A missing attribute defaults to true, so a badge without it shows as credit.
                setIsCredit(getBoolean(R.styleable.CreditDebitBadgeView_isCredit, true))
            } finally {
                // Recycling in finally releases the TypedArray even if styling throws.
                recycle()
            }
        }
    }

    data class Style(
        @ColorRes val textColor: Int,
        @ColorRes val backgroundColor: Int,
        @StringRes val badgeText: Int
    )

    companion object {
        private val creditStyle =Style(
                textColor = R.color.fernFrond,
                backgroundColor = R.color.ecruWhite,
                badgeText = R.string.credit)
        private val debitStyle = Style(
                textColor = R.color.paradiso,
                backgroundColor = R.color.aquaHaze,
                badgeText = R.string.debit)
    }
}
