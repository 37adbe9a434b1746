/*
 * Logs in with the second test account and checks its activity feed bubbles. It then opens one
 * top-up's summary and matches the code shown there against the one the server issued for that
 * payment. It also checks that the summary screen's arguments can be parcelled.
 */
package com.solmenix.cxr.smartpayg.topup

import android.os.Parcel
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.AppTest
import com.solmenix.cxr.R
import com.solmenix.cxr.activityfeed.bubbles
import com.solmenix.cxr.activityfeed.openFeed
import com.solmenix.cxr.activityfeed.tapBubble
import com.solmenix.cxr.bills.rowTexts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.backend.objs
import standin.backend.str

class TopUpSummaryTest : AppTest() {

    @Test
    fun topUpSummaryOpensFromItsBubbleWithTheUtrnInGroupsOfFive() {
        val activity = startLoggedIn("sam.patel@example.com")
        val feed = openFeed(activity)
        assertEquals(
            listOf(
                listOf("Top up", "Electricity", "Top-up amount", "£20.00", "View top-up"),
                listOf("Top up", "Gas", "Top-up amount", "£15.00", "View top-up"),
                listOf("Payment failed", "Amount", "£10.00", "View payment"),
                listOf("Top up", "Electricity", "Top-up amount", "£25.00", "View top-up")
            ),
            bubbles(feed).drop(1).map { it.drop(1) }
        )

        // The £25.00 amount picks one of the two electricity top-ups.
        tapBubble(feed, "Top up", "£25.00")
        waitFor { activity.visibleFragment() is TopUpSummaryFragment }
        val list = activity.screenView<RecyclerView>(R.id.topupSummaryRecyclerview)
        // The adapter is set after the screen appears, so rows are read only once it is present.
        waitFor { list.adapter != null }
        // The summary has exactly one row, destructured in the order fuel, meter serial, code,
        // amount.
        val (fuel, serial, utrn, amount) = rowTexts(list).single()
        assertEquals(listOf("Electricity", "19L3456789", "£25.00"), listOf(fuel, serial, amount))
        // Takes the code from the only fulfilment of the payment with this id.
        val issued = server.state.payments("200002").single { it.str("paymentId") == "pay-tu-0104" }.objs("fulfilments").single().str("utrn")
        // The shown code must be 20 digits in four groups of five joined by hyphens; removing the
        // hyphens must give back the issued code.
        assertTrue(utrn, Regex("\\d{5}(-\\d{5}){3}").matches(utrn))
        assertEquals(issued, utrn.replace("-", ""))
        // Writing the arguments into a Parcel throws if any value cannot be parcelled, so this
        // line fails the test in that case.
        Parcel.obtain().apply { writeBundle(activity.visibleFragment()!!.requireArguments()) }.recycle()
    }
}
