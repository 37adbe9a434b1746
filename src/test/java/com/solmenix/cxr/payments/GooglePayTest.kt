/*
 * Runs Google Pay from the Pay tab twice. A cancelled run must show the hidden form again and
 * record no payment. A run given a card token and a paid result must open the receipt and record
 * the full 4250 pence. The wallet and Stripe results are set through static fields before the
 * second tap, so they must be set before that tap.
 */
package com.solmenix.cxr.payments

import android.view.View
import com.google.android.gms.wallet.WalletStandIn
import com.solmenix.cxr.R
import com.solmenix.cxr.main.tapTab
import com.solmenix.cxr.payments.receipt.PaymentReceiptFragment
import com.stripe.android.StripeStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GooglePayTest : PaymentsTest() {

    @Test
    fun googlePayUnlocksTheScreenWhenCancelledAndPaysWithItsPaymentMethodWhenPaid() {
        val activity = startLoggedIn()
        tapTab(activity, R.string.pay_bill)
        val payment = activity.loadedPayment()
        assertEquals("Google Pay", payment.text(R.id.paymentMethodTextView))
        waitFor { payment.view<View>(R.id.googlePayButton).isShown }
        val paymentsBefore = server.state.payments("200001").size

        activity.tap(R.id.googlePayButton)
        // Tapping hides the form while Google Pay runs; with no payment data set yet, the first
        // run ends without a payment.
        assertEquals(View.GONE, payment.view<View>(R.id.contentHolder).visibility)
        activity.runGooglePay()
        waitFor { payment.view<View>(R.id.contentHolder).visibility == View.VISIBLE }
        assertEquals(paymentsBefore, server.state.payments("200001").size)

        WalletStandIn.paymentDataJson = """{"apiVersion":2,"paymentMethodData":{"type":"CARD","tokenizationData":{"type":"PAYMENT_GATEWAY","token":"tok_visa"}}}"""
        StripeStandIn.paid = true
        activity.tap(R.id.googlePayButton)
        activity.runGooglePay()
        waitFor { activity.visibleFragment() is PaymentReceiptFragment }
        val recorded = server.state.payments("200001").last()
        // 4250 pence is the 42.50 default amount shown for this account.
        assertEquals(4250L, recorded["amount"])
        assertTrue(recorded["methodId"].toString().startsWith("pm_googlepay_"))
    }
}
