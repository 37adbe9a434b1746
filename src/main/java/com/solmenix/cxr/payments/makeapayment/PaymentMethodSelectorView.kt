/*
 * Shows the chosen payment method as one of three exclusive view groups: a progress spinner while
 * loading, a select button when nothing is chosen, or an icon-and-label row for a card or Google
 * Pay. setCard and setGooglePay each call setState first and then fill the row, so whichever is
 * called last decides what is shown. Both buttons forward taps to one listener.
 */
package com.solmenix.cxr.payments.makeapayment

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.solmenix.cxr.R
import com.solmenix.cxr.business.model.PaymentCardInterface
import com.solmenix.cxr.utils.boldenSubstring
import com.solmenix.cxr.utils.setVisibility

class PaymentMethodSelectorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Each state turns on exactly one of the three view groups, and CARD and GOOGLE_PAY share the
     * same row.
     */
    private enum class State {
        NO_METHOD,
        CARD,
        GOOGLE_PAY,
        LOADING
    }

    init {
        inflate(context, R.layout.payment_selector_view, this)
        // Until setCard or setGooglePay runs, only the progress bar is shown.
        setState(State.LOADING)
    }

    /**
     * Calling this again replaces the earlier listener on both buttons.
     */
    fun setOnChangePaymentMethodListener(listener: () -> Unit) {
        findViewById<Button>(R.id.selectPaymentMethodButton).setOnClickListener { listener() }
        findViewById<Button>(R.id.changeMethodButton).setOnClickListener { listener() }
    }

    /**
     * A null card falls back to the select button. For example, a card whose last four digits are
     * 4242 shows its brand icon and the formatted label, with 4242 in bold.
     */
    fun setCard(card: PaymentCardInterface?) {
        card?.run {
            setState(State.CARD)
            findViewById<ImageView>(R.id.paymentMethodIconView).setImageResource(brandIcon())
            findViewById<TextView>(R.id.paymentMethodTextView).apply {
                text = context.getString(R.string.card_ending_last_four, last4Digits())
                boldenSubstring(last4Digits())
            }
        } ?: run {
            setState(State.NO_METHOD)
        }
    }

    /**
     * Passing false switches to NO_METHOD even if a card was shown before. The hidden row keeps
     * its old icon and text.
     */
    fun setGooglePay(isGooglePay: Boolean) {
        setState(
            if (isGooglePay) State.GOOGLE_PAY
            else State.NO_METHOD
        )
        if (isGooglePay) {
            val googlePayIcon = R.drawable.ic_google_pay_mark_gray
            findViewById<ImageView>(R.id.paymentMethodIconView).setImageResource(googlePayIcon)
            findViewById<TextView>(R.id.paymentMethodTextView).apply {
                text = context.getString(R.string.google_pay)
            }
        }
    }

    private fun setState(state: State) {
        with(findViewById<Button>(R.id.selectPaymentMethodButton)) {
            setVisibility(state == State.NO_METHOD)
        }
        with(findViewById<ConstraintLayout>(R.id.paymentMethodLayout)) {
            setVisibility(state == State.CARD || state == State.GOOGLE_PAY)
        }
        with(findViewById<ProgressBar>(R.id.paymentSelectorProgress)) {
            setVisibility(state == State.LOADING)
        }
    }
}
