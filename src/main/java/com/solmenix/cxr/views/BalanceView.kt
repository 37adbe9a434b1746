/*
 * Compound view showing a balance with a credit/debit badge. The constructor inflates
 * balance_view, finds the text and badge views, and reads the pounds and pence text sizes from
 * styled attributes once. setBalance formats the amount with those sizes through BalanceFormatter.
 */
package com.solmenix.cxr.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.solmenix.cxr.R
import com.solmenix.cxr.bills.history.CreditDebitBadgeView
import com.solmenix.cxr.common.BalanceFormatter

class BalanceView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val textView: TextView
    private val badgeView: CreditDebitBadgeView
    private val poundsTextSize: Float
    private val penceTextSize: Float

    init {
        inflate(context, R.layout.balance_view, this)
        textView = findViewById(R.id.currencyTextView)
        badgeView = findViewById(R.id.creditDebitBadgeView)

        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.BalanceView, 0, 0)

        try {
            // Used when the layout sets no value; getFloat reads plain floats, not dimensions.
            val defaultPoundsTextSize = (30F)
            poundsTextSize = typedArray.getFloat(R.styleable.BalanceView_poundsTextSize, defaultPoundsTextSize)
            val defaultPenceTextSize = (18F)
            penceTextSize = typedArray.getFloat(R.styleable.BalanceView_penceTextSize, defaultPenceTextSize)
        } finally {
            // Recycling in finally returns the TypedArray even if a read throws.
            typedArray.recycle()
        }
    }

    fun setBalance(balance: Double) {
        // A balance of -12.5 passes true, 12.5 passes false, and exactly 0.0 hides the badge.
        badgeView.setIsCredit(balance < 0)
        badgeView.visibility = if (balance == 0.toDouble()) View.GONE else View.VISIBLE

        textView.text = BalanceFormatter.formatAndStyleBalance(balance, context, poundsTextSize, penceTextSize, true)
    }
}
