/*
 * Drives the prepayment top-up screens of account 200002: the Top up tab's meter list, the amount
 * keypad with its limit dialogs, the prepayment ID sheet and the card payment that follows.
 * Payments are checked where they land, in the server's recorded state. The last-top-up labels are
 * checked against payments the test adds before signing in. The flow helpers come from
 * PaymentsTest, whose teardown resets the billing state between tests.
 */
package com.solmenix.cxr.payments

import android.text.Layout
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.R
import com.solmenix.cxr.home.HomeFragment
import com.solmenix.cxr.main.mainFragment
import com.solmenix.cxr.main.openLink
import com.solmenix.cxr.main.tapTab
import com.solmenix.cxr.payments.makeapayment.MakePaymentConfirmationFragment
import com.solmenix.cxr.payments.makeapayment.MakePaymentFragment
import com.solmenix.cxr.payments.paymentfailure.PaymentFailureFragment
import com.solmenix.cxr.payments.spayg.amount.SpaygTopUpAmountFragment
import com.solmenix.cxr.payments.spayg.main.PPIdFragment
import com.solmenix.cxr.payments.spayg.main.SpaygMainTopUpFragment
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import standin.backend.Dates
import standin.backend.jsonObject
import standin.backend.obj
import standin.backend.objs

/** Native graphics: the prepayment IDs are styled with the font's own style, which legacy graphics reports as its weight. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TopUpTest : PaymentsTest() {

    /** Fuel, last amount and date label of each meter row of the Top up tab. */
    private fun SpaygMainTopUpFragment.meterRows(): List<List<String>> {
        // The list holds two meter rows plus a last row that opens the prepayment ID sheet. It
        // waits for all three rows and for the first date label before reading, and dropLast(1)
        // then leaves just the meters.
        val list = view<RecyclerView>(R.id.recyclerView)
        waitFor { list.rows().size == 3 && list.rows()[0].findViewById<TextView>(R.id.dateTextView).text.isNotEmpty() }
        return list.rows().dropLast(1).map { row -> listOf(R.id.titleTextView, R.id.amountTextView, R.id.dateTextView).map { row.findViewById<TextView>(it).text.toString() } }
    }

    private fun openTopUpTab(activity: FragmentActivity): SpaygMainTopUpFragment {
        tapTab(activity, R.string.top_up)
        waitFor { activity.mainFragment().shownTab<SpaygMainTopUpFragment>() != null }
        return activity.mainFragment().shownTab()!!
    }

    @Test
    fun topUpFromTheMeterListPaysForThatMeterWithItsSignedProduct() {
        val activity = startLoggedIn("sam.patel@example.com")
        val topUp = openTopUpTab(activity)
        val rows = topUp.meterRows()
        assertEquals(listOf("Electricity", "£25.00"), rows[0].take(2))
        assertEquals(listOf("Gas", "£15.00"), rows[1].take(2))
        // Date labels read as a day count followed by ", on " and the date. Only the prefix is
        // compared, because the date part moves with today.
        assertEquals(listOf(true, true), listOf(rows[0][2].startsWith("6 days ago, on "), rows[1][2].startsWith("30 days ago, on ")))

        topUp.view<RecyclerView>(R.id.recyclerView).rows()[0].findViewById<View>(R.id.topUpButton).performClick()
        waitFor { activity.visibleFragment() is SpaygTopUpAmountFragment }
        val amount = activity.visibleFragment()!!
        waitFor { amount.text(R.id.topUpTitle) == "Top up electricity" }
        // Keys 1, 9, decimal point, 9, 9 build the amount text 19.99 one character at a time.
        listOf(R.id.button1, R.id.button9, R.id.buttonDecimal, R.id.button9, R.id.button9).forEach { activity.tap(it) }
        waitFor { amount.text(R.id.amountTextView) == "19.99" }
        activity.tap(R.id.continueButton)

        val payment = activity.loadedPayment()
        assertEquals(listOf("Electricity", "£19.99"), listOf(payment.text(R.id.topUpFuelTypeLabel), payment.text(R.id.topUpTotalTextView)))
        // On a top-up the emergency credit label shows while the balance block is hidden.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(R.id.emergencyCreditLabel, R.id.balanceContainer).map { payment.view<View>(it).visibility })
        activity.chooseCardRow(payment, 0)
        // Choosing a card returns to the payment screen. Waiting for the view model's card keeps
        // the Pay tap from running before the choice is applied.
        waitFor { activity.visibleFragment() is MakePaymentFragment && payment.makePaymentViewModel.paymentMethod.value?.card != null }
        activity.tap(R.id.payButton)
        waitFor { activity.visibleFragment() is MakePaymentConfirmationFragment }
        activity.tap(R.id.confirmPaymentButton)
        // The flow ends on the failure screen here, so the checks below read the request the
        // server recorded rather than the screen's outcome.
        waitFor { activity.visibleFragment() is PaymentFailureFragment }

        val recorded = server.state.payments("200002").last()
        val product = recorded.objs("products").single()
        // £19.99 is recorded as 1999 minor units on the payment and on its single product, which
        // also names the electricity meter point.
        assertEquals(listOf(1999L, 1999L, "1098765432109"), listOf(recorded["amount"], product["amount"], product.obj("data")!!["meterPointIndustryId"]))
        // The product carries the signature from the first meter point's signed payload.
        assertEquals(server.state.account("200002")!!.meterPoints[0].obj("meterPointSignedPayload")!!["signature"], product["signature"])
    }

    @Test
    fun prepaymentIdsSheetFromTheTopUpLinkListsOneIdPerMeter() {
        val activity = startLoggedIn("sam.patel@example.com")
        activity.openLink("exampleenergy://make-top-up")
        waitFor { activity.mainFragment().shownTab<SpaygMainTopUpFragment>() != null }
        val list = activity.mainFragment().shownTab<SpaygMainTopUpFragment>()!!.view<RecyclerView>(R.id.recyclerView)
        waitFor { list.rows().size == 3 }
        // Row 2 is the last row, the one that opens the prepayment ID sheet rather than a meter.
        list.rows()[2].performClick()

        waitFor { activity.visibleFragment() is PPIdFragment }
        val sheet = activity.visibleFragment()!!
        val ids = sheet.view<RecyclerView>(R.id.ppidRecycleView)
        waitFor { ids.rows().size == 2 }
        assertEquals("Your PPIDs", sheet.text(R.id.titleTextView))
        assertEquals(listOf(listOf("Electricity PPID", "9826110000000000012"), listOf("Gas PPID", "9826110000000000029")),
            ids.rows().map { row -> listOf(R.id.ppidProdutTitle, R.id.ppidProductValue).map { row.findViewById<TextView>(it).text.toString() } })
        val id = ids.rows()[0].findViewById<TextView>(R.id.ppidProductValue)
        // Checks that the layout's desired width for the ID is at least the paint's own measure of
        // the same text, so the ID is not drawn narrower than its size.
        assertTrue("the ID is drawn at the text's size", Layout.getDesiredWidth(id.text, id.paint) >= id.paint.measureText(id.text.toString()))
        activity.tap(R.id.ppid_close)
        waitFor { activity.visibleFragment() !is PPIdFragment }
    }

    @Test
    fun lastTopUpIsTheLatestSuccessfulUnrefundedOneAndReadsTodayYesterdayOrDaysAgo() {
        val account = server.state.account("200002")!!
        val (electricity, gas) = account.meterPoints
        // Adds a card payment with one top-up product for the meter point, dated the given number
        // of days before now, before the app loads the account.
        fun addTopUp(point: Map<String, Any?>, daysAgo: Long, amount: Long, status: String, refund: String = "none") {
            val date = Dates.format(Instant.now().minus(daysAgo, ChronoUnit.DAYS))
            // The meter point is cast to a mutable map for topUpProduct, and the flag passed is
            // true only when the status is "success".
            val product = server.state.topUpProduct(point as MutableMap<String, Any?>, amount, 1, status == "success", refund)
            account.payments += jsonObject("paymentId" to "pay-$amount", "date" to date, "status" to status, "amount" to amount,
                "paymentType" to "card", "refundStatus" to refund, "products" to listOf(product))
        }
        // Worked case: electricity's newest payments are refunded (£40) and failed (£50), so its
        // last top-up is the £30 from yesterday. Gas's only top-up is £7 today.
        addTopUp(electricity, 1, 3000, "success")
        addTopUp(electricity, 0, 4000, "success", refund = "full")
        addTopUp(electricity, 0, 5000, "failed")
        addTopUp(gas, 0, 700, "success")

        val activity = startLoggedIn("sam.patel@example.com")
        val rows = openTopUpTab(activity).meterRows()
        assertEquals(listOf("£30.00", "£7.00"), rows.map { it[1] })
        assertEquals(listOf(true, true), listOf(rows[0][2].startsWith("Yesterday, "), rows[1][2].startsWith("Today, ")))
    }

    @Test
    fun topUpAmountIsFrom2To99PoundsAndTheLimitDialogOffersTheLimit() {
        val activity = startLoggedIn("sam.patel@example.com")
        waitFor { activity.mainFragment().shownTab<HomeFragment>()?.view?.findViewById<View>(R.id.topUpButton)?.isShown == true }
        activity.mainFragment().shownTab<HomeFragment>()!!.view<View>(R.id.topUpButton).performClick()
        waitFor { activity.visibleFragment() is SpaygTopUpAmountFragment }
        val amount = activity.visibleFragment()!!

        // 1.99 is below the minimum. The dialog's second button offers the limit, and tapping it
        // sets the amount text to 2.
        activity.tap(R.id.button1)
        activity.tap(R.id.buttonDecimal)
        activity.tap(R.id.button9)
        activity.tap(R.id.button9)
        activity.tap(R.id.continueButton)
        assertEquals(listOf("The minimum top-up is £2.00.", "Top up £2.00"), activity.answerDialog(secondary = true))
        waitFor { amount.text(R.id.amountTextView) == "2" }

        // The fourth quick-tap key fills in 99, then .01 pushes the amount over the maximum.
        activity.tap(R.id.buttonQuickTap4)
        waitFor { amount.text(R.id.amountTextView) == "99" }
        activity.tap(R.id.buttonDecimal)
        activity.tap(R.id.button0)
        activity.tap(R.id.button1)
        waitFor { amount.text(R.id.amountTextView) == "99.01" }
        activity.tap(R.id.continueButton)
        assertEquals(listOf("The maximum top-up is £99.00.", "Top up £99.00"), activity.answerDialog(secondary = true))
        waitFor { amount.text(R.id.amountTextView) == "99" }
        activity.tap(R.id.continueButton)

        val payment = activity.loadedPayment()
        assertEquals("£99.00", payment.text(R.id.topUpTotalTextView))
    }
}
