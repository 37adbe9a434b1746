/*
 * Opens payment and refund summaries from bubbles in the activity feed of a signed-in session, and
 * compares each screen's texts, in order, with the expected rows. Each test reuses one feed and
 * presses Back between summaries, so the next bubble can be tapped.
 */
package com.solmenix.cxr.payments

import android.os.Parcel
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.solmenix.cxr.AppTest
import com.solmenix.cxr.R
import com.solmenix.cxr.activityfeed.ActivityFeedFragment
import com.solmenix.cxr.activityfeed.openFeed
import com.solmenix.cxr.activityfeed.tapBubble
import com.solmenix.cxr.bills.daysAgo
import com.solmenix.cxr.bills.format
import com.solmenix.cxr.initial.InitialActivity
import com.solmenix.cxr.main.shownTexts
import org.junit.Assert.assertEquals
import org.junit.Test

class PaymentSummaryTest : AppTest() {

    /**
     * Card payments end with these two rows. The Direct Debit and Google Pay summaries below have
     * no address rows.
     */
    private val address = listOf("Cardholder address", "12 Orchard Lane, Thornbury Green, Norwich, NR1 4AB")

    /**
     * Formats the date the given number of days before now, as month abbreviation, day and
     * four-digit year, to match the summary's date row.
     */
    private fun day(days: Long) = format(daysAgo(days), "MMM d, yyyy")

    /** Opens the summary from the newest bubble with this title; returns its title and texts. */
    private fun AppTest.summary(activity: InitialActivity, feed: ActivityFeedFragment, bubbleTitle: String): Pair<String, List<String>> {
        tapBubble(feed, bubbleTitle)
        waitFor { activity.visibleFragment() is PaymentSummaryFragment }
        val view = activity.visibleFragment()!!.requireView()
        // Waits for the last row each summary fills in: the address for card payments, or the
        // method name otherwise. The texts read next are then complete.
        waitFor { view.shownTexts().any { it.startsWith("12 Orchard Lane") || it == "Direct Debit" || it == "Google Pay" } }
        return view.findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbarLayout).title.toString() to view.shownTexts().drop(1)
    }

    @Test
    fun paymentAndRefundSummariesOpenFromTheirBubbles() {
        val activity = startLoggedIn()
        val feed = openFeed(activity)

        val (_, payment) = summary(activity, feed, "Payment made")
        assertEquals(
            listOf("£50.00", "Successful", "Date of payment", day(60), "Payment method", "Card ending 4242") + address,
            payment
        )
        // Writes the summary's arguments into a Parcel, as the system does when saving state, so
        // the test fails if they hold a value that cannot be parcelled.
        Parcel.obtain().apply { writeBundle(activity.visibleFragment()!!.requireArguments()) }.recycle()
        activity.onBackPressed()

        val (title, refund) = summary(activity, feed, "Refund")
        assertEquals("Refund summary", title)
        assertEquals(
            listOf("£15.00", "Refunded", "Refunds can take a few working days to reach your card.", "Date of refund", day(25), "Refunded to", "Google Pay"),
            refund
        )
    }

    @Test
    fun failedAndDirectDebitPaymentsShowTheirStatusAndMethod() {
        val activity = startLoggedIn()
        val feed = openFeed(activity)

        assertEquals(
            listOf("£30.00", "Failed", "Date of payment", day(45), "Payment method", "Card ending 4444") + address,
            summary(activity, feed, "Payment failed").second
        )
        activity.onBackPressed()
        assertEquals(
            listOf("£85.00", "Successful", "Date of payment", day(2), "Payment method", "Direct Debit"),
            summary(activity, feed, "Direct Debit").second
        )
    }
}
