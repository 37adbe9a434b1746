/*
 * Covers the make-a-payment flow, checked against the server's recorded payments and cards for
 * account 200001. It tests paying by saved card, the receipt and its one-time review prompt,
 * removing a saved card, amount rules checked before Google Pay, and the blocked panel for closed
 * and pending accounts. Amounts are typed in pounds but recorded in pence, so 12.34 becomes 1234.
 * Tests wait on view model or fragment state because loading and navigation finish asynchronously.
 */
package com.solmenix.cxr.payments

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.R
import com.solmenix.cxr.home.HomeFragment
import com.solmenix.cxr.main.chooseAccount
import com.solmenix.cxr.main.MainFragment
import com.solmenix.cxr.main.mainFragment
import com.solmenix.cxr.main.openLink
import com.solmenix.cxr.main.shownViewWithText
import com.solmenix.cxr.main.tapTab
import com.solmenix.cxr.payments.makeapayment.MakePaymentConfirmationFragment
import com.solmenix.cxr.payments.paymentfailure.PaymentFailureFragment
import com.solmenix.cxr.payments.receipt.PaymentReceiptFragment
import com.solmenix.cxr.payments.selectcard.SelectCardFragment
import com.solmenix.cxr.utils.SolmenixAppBarLayout
import com.stripe.android.StripeStandIn
import org.junit.Assert.assertEquals
import org.junit.Test

class MakePaymentTest : PaymentsTest() {

    @Test
    fun savedCardPaymentIsRecordedAndAnUnconfirmedOneShowsTheFailureScreen() {
        val activity = startLoggedIn()
        // The deep link reaches the same payment screen as the Pay tab, with 42.50 filled in.
        activity.openLink("exampleenergy://make-payment")
        val payment = activity.loadedPayment()
        assertEquals("42.50", payment.text(R.id.paymentAmountInput))

        // Row 0 is the saved card ending 4242.
        activity.chooseCardRow(payment, 0)
        waitFor { payment.isVisible && payment.makePaymentViewModel.paymentMethod.value?.card != null }
        assertEquals("Card ending 4242", payment.text(R.id.paymentMethodTextView))
        // The field is cleared first so the typed keys replace the amount rather than extend it.
        payment.view<EditText>(R.id.paymentAmountInput).apply { requestFocus(); setText("") }.typeKeys("12.34")
        // paymentAmount holds pounds as a Double, so the typed text must parse to exactly 12.34
        // before Pay is tapped.
        waitFor { payment.makePaymentViewModel.paymentAmount.value == 12.34 }
        activity.tap(R.id.payButton)
        waitFor { activity.visibleFragment() is MakePaymentConfirmationFragment }
        assertEquals("Pay £12.34", activity.visibleFragment()!!.text(R.id.payAmountTextView))
        activity.tap(R.id.confirmPaymentButton)
        // Cancel stays usable while the payment is sent, and the payment goes on without the sheet.
        activity.tap(R.id.cancelButton)

        // Stripe is not set to paid in this test, so confirmation fails, yet the server has
        // already recorded 1234 pence against the saved card's method id.
        waitFor { activity.visibleFragment() is PaymentFailureFragment }
        assertEquals(activity.getString(R.string.payment_failure_failed_to_confirm), activity.visibleFragment()!!.text(R.id.messageTextView))
        val recorded = server.state.payments("200001").last()
        assertEquals(1234L, recorded["amount"])
        assertEquals("pm_visa_4242", recorded["methodId"])
    }

    @Test
    fun paidPaymentShowsTheReceiptWithTheReviewPromptOnceAndKeepsItsOneDigitMonthCardAsDefault() {
        // Set before login so every confirmation in this test comes back paid.
        StripeStandIn.paid = true
        var activity = startLoggedIn()
        tapTab(activity, R.string.pay_bill)
        val payment = activity.loadedPayment()
        // Row 1 is the card ending 4444, which the later visit must show again as the chosen
        // method.
        activity.chooseCardRow(payment, 1)
        waitFor { payment.isVisible && payment.makePaymentViewModel.paymentMethod.value?.card != null }
        activity.tap(R.id.payButton)
        waitFor { activity.visibleFragment() is MakePaymentConfirmationFragment }
        activity.tap(R.id.confirmPaymentButton)

        waitFor { activity.visibleFragment() is PaymentReceiptFragment }
        val receipt = activity.visibleFragment()!!
        assertEquals("Thank you. We've sent a receipt to alex.morgan@example.com.", receipt.text(R.id.paymentCompleteMessageTextView))
        assertEquals(View.VISIBLE, receipt.view<View>(R.id.reviewPrompt).visibility)
        // The receipt makes its own ReviewManager (ReviewManagerFactory); with no Play Store the review flow fails.
        activity.tap(R.id.happyFace)
        waitFor { receipt.text(R.id.reviewTitle) == "Glad you like the app!" }
        activity.tap(R.id.doneButton)
        // The wait repeats until the Home tab's make-a-payment view is found and clicked, since it
        // may not be shown right after Done.
        waitFor { activity.mainFragment().shownTab<HomeFragment>()?.view?.shownViewWithText(activity.getString(R.string.make_a_payment_break))?.performClick() == true }
        val again = activity.loadedPayment()
        waitFor { again.makePaymentViewModel.paymentMethod.value?.card != null }
        assertEquals("Card ending 4444", again.text(R.id.paymentMethodTextView))
        activity.tap(R.id.payButton)
        waitFor { activity.visibleFragment() is MakePaymentConfirmationFragment }
        // Turning the device closes the confirmation, which has lost its card, and Pay asks again.
        activity = recreateApp()
        waitFor { activity.visibleFragment() is MainFragment }
        tapTab(activity, R.string.pay_bill)
        waitFor { activity.loadedPayment().makePaymentViewModel.paymentMethod.value?.card != null }
        activity.tap(R.id.payButton)
        waitFor { activity.visibleFragment() is MakePaymentConfirmationFragment }
        activity.tap(R.id.confirmPaymentButton)
        waitFor { activity.visibleFragment() is PaymentReceiptFragment }
        // The review prompt appears only on the first receipt, and both payments keep the 4250
        // pence default.
        assertEquals(View.GONE, activity.visibleFragment()!!.view<View>(R.id.reviewPrompt).visibility)
        assertEquals(listOf(4250L, 4250L), server.state.payments("200001").takeLast(2).map { it["amount"] })
    }

    @Test
    fun savedCardsAreListedAndOneIsRemovedInEditModeAfterConfirming() {
        val activity = startLoggedIn()
        tapTab(activity, R.string.pay_bill)
        activity.loadedPayment().view<View>(R.id.changeMethodButton).performClick()
        // The count of four rows is waited on before reading; the first two rows are the saved
        // cards.
        waitFor { (activity.visibleFragment() as? SelectCardFragment)?.view<RecyclerView>(R.id.recyclerView)?.rows()?.size == 4 }
        val cards = activity.visibleFragment() as SelectCardFragment
        val list = cards.view<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("4242", "4444"), list.rows().take(2).map { it.findViewById<TextView>(R.id.last4DigitsTextView).text.toString() })
        // Remove buttons stay hidden until edit mode is on.
        assertEquals(View.GONE, list.rows()[1].findViewById<View>(R.id.removeButton).visibility)

        val appBar = cards.view<SolmenixAppBarLayout>(R.id.appBar)
        // Edit mode is switched on by running the app bar's primary menu item directly through the
        // toolbar menu.
        appBar.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(appBar.primaryButton!!.itemId, 0)
        waitFor { list.rows()[1].findViewById<View>(R.id.removeButton).visibility == View.VISIBLE }
        list.rows()[1].findViewById<View>(R.id.removeButton).performClick()
        assertEquals("Are you sure you want to remove the card ending 4444?", activity.dialogMessage())

        // Removal must shrink the list from four rows to three and leave only the 4242 card on the
        // server.
        waitFor { list.rows().size == 3 }
        assertEquals(listOf("pm_visa_4242"), server.state.cards("200001").map { it["id"] })
    }

    @Test
    fun amountRulesCheckTheEntryBeforeGooglePayStarts() {
        val activity = startLoggedIn()
        tapTab(activity, R.string.pay_bill)
        val payment = activity.loadedPayment()
        waitFor { payment.view<View>(R.id.googlePayButton).isShown }
        val amount = payment.view<EditText>(R.id.paymentAmountInput).apply { requestFocus(); setText("") }
        // Waiting on the view model first means the tap checks the parsed amount and not a stale
        // one.
        fun payWithGooglePayAt(amountInPounds: Double) {
            waitFor { payment.makePaymentViewModel.paymentAmount.value == amountInPounds }
            activity.tap(R.id.googlePayButton)
        }

        // An empty field reads as 0.0 and is refused as missing; 0.29 is refused against the 0.30
        // minimum.
        payWithGooglePayAt(0.0)
        assertEquals("Please enter a payment amount.", activity.dialogMessage())
        amount.typeKeys("0.29")
        payWithGooglePayAt(0.29)
        assertEquals("£0.29 is below the minimum payment of £0.30.", activity.dialogMessage())

        amount.setText("")
        // Typing 0.305 leaves 0.30 because the field keeps two decimals; that amount passes the
        // checks, Google Pay starts, and the form shows again when it ends.
        amount.typeKeys("0.305")
        assertEquals("0.30", amount.text.toString())
        payWithGooglePayAt(0.30)
        activity.runGooglePay()
        waitFor { payment.view<View>(R.id.contentHolder).visibility == View.VISIBLE }
    }

    @Test
    fun pendingAndClosedAccountsShowTheBlockedPanelInsteadOfThePaymentForm() {
        // Moving account 200003's fromDate into the future sets up the pending case checked at the
        // end.
        server.state.account("200003")!!.account["fromDate"] = "2099-01-01T00:00:00.000Z"
        val activity = startLoggedIn("jordan.lee@example.com")
        chooseAccount(activity, "10000004")
        tapTab(activity, R.string.pay_bill)
        val payment = activity.loadedPayment()
        waitFor { payment.view<View>(R.id.accountClosedView).isShown }
        assertEquals(listOf("Account closed", activity.getString(R.string.payment_account_closed_message)),
            listOf(payment.text(R.id.paymentUnavailableTitle), payment.text(R.id.paymentUnavailableMessage)))
        // The payment form stays hidden while the blocked panel shows.
        assertEquals(View.GONE, payment.view<View>(R.id.contentHolder).visibility)

        // The deep link leads back to the account chooser, so the same payment fragment redraws
        // its panel for the other account.
        activity.openLink("exampleenergy://make-payment")
        chooseAccount(activity, "10000003")
        waitFor { payment.isVisible && payment.text(R.id.paymentUnavailableTitle) == "Account pending" }
        assertEquals(activity.getString(R.string.payment_account_pending_message), payment.text(R.id.paymentUnavailableMessage))
    }
}
