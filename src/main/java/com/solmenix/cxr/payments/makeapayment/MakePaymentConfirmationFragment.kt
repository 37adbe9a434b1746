/*
 * Bottom sheet that asks the user to confirm a card payment before it is sent. It shows the
 * amount, formatted to two decimals, in both the text and the button, along with the card's last
 * digits, expiry and brand icon. Pressing confirm logs analytics, puts the button into its loading
 * state and calls onPay. The caller runs onPay's callback when its work ends, and the callback
 * clears the loading state and closes the sheet.
 */
package com.solmenix.cxr.payments.makeapayment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import com.solmenix.cxr.R
import com.solmenix.cxr.business.analytics.AnalyticsEvent
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.business.model.PaymentCardInterface
import com.solmenix.cxr.utils.SolmenixButton
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import java.text.DecimalFormat

import org.koin.android.ext.android.inject

/**
 * onPay receives a completion callback. The caller must invoke it to end the button's loading
 * state and dismiss the sheet.
 */
class MakePaymentConfirmationFragment(
  private val card: PaymentCardInterface? = null,
  val paymentAmount: Double = 0.0,
  val onPay: (onComplete: () -> Unit) -> Unit = {}
) : BottomSheetDialogFragment() {

  companion object {
    const val Tag = "MakePaymentConfirmationFragment"
  }

  private val analytics by inject<AppAnalytics>()

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_make_payment_confirmation, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // A sheet that the system restores has lost its card and payment, so it closes.
    val card = card ?: return dismiss()
    // For example, 12.5 becomes "12.50" before it is inserted into pay_amount. DecimalFormat uses
    // the default locale, so the separator may be a comma.
    val paymentValue =
      getString(R.string.pay_amount).format(DecimalFormat("0.00").format(paymentAmount))
    requireView().findViewById<TextView>(R.id.payAmountTextView).apply { text = paymentValue }
    // Each card field is looked up inside confirmCreditCardView, so its ids only need to be unique
    // within that view.
    requireView().findViewById<View>(R.id.confirmCreditCardView).apply {
      findViewById<AppCompatTextView>(R.id.last4DigitsTextView).apply {
        text = card.last4Digits()
      }
    }
    requireView().findViewById<View>(R.id.confirmCreditCardView).apply {
      findViewById<AppCompatTextView>(R.id.expiryDateTextView).apply {
        text = card.formattedExpiryDate()
      }
    }
    requireView().findViewById<View>(R.id.confirmCreditCardView).apply {
      findViewById<ImageView>(R.id.iconView).apply {
        setImageResource(card.brandIcon())
      }
    }
    requireView().findViewById<SolmenixButton>(R.id.confirmPaymentButton).apply {
      setText(paymentValue)
    }

    // Listeners are attached only after the card check passes, so a sheet without a card never
    // wires up onPay.
    setViewObservers()
  }

  private fun setViewObservers() {
    requireView().findViewById<Button>(R.id.cancelButton).apply {
      setOnClickListener {
        dismiss()
      }
    }
    requireView().findViewById<SolmenixButton>(R.id.confirmPaymentButton).apply {
      setOnClickListener {
        // The event is logged before onPay runs, so it is recorded whatever the payment outcome.
        analytics.trackEvent(AnalyticsEvent.Payment.SubmitPayment(paymentAmount, "card"))
        requireView().findViewById<SolmenixButton>(R.id.confirmPaymentButton).showLoading()
        onPay {
          // The callback may arrive after the sheet's view is destroyed. In that case requireView
          // would throw, so it returns without touching views.
          if (view == null) return@onPay
          requireView().findViewById<SolmenixButton>(R.id.confirmPaymentButton).hideLoading()
          dismiss()
        }
      }
    }
  }
}
