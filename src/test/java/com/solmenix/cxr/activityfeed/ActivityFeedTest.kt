/*
 * Drives the Activity tab against server.state. It covers the first visit's tutorial, the query
 * for the first page, a refresh that fails once and succeeds when tapped, earlier pages loaded by
 * scrolling to the top, the error layout and its retry, an item dropped for lacking an amount, and
 * the Why estimated screen. Outside the UI, it checks the view model's read regrouping and date
 * parsing. The test learns which requests the app made by counting and reading
 * server.state.activityQueries, so many steps wait for that list to stop growing.
 */
package com.solmenix.cxr.activityfeed

import android.view.View
import android.widget.TextView
import com.solmenix.cxr.AppTest
import com.solmenix.cxr.R
import com.solmenix.cxr.activityfeed.onboarding.ActivityFeedOnboardingFragment
import com.solmenix.cxr.bills.daysAgo
import com.solmenix.cxr.bills.format
import com.solmenix.cxr.bills.idle
import com.solmenix.cxr.bills.visibleTab
import com.solmenix.cxr.help.content.HelpContentFragment
import com.solmenix.cxr.main.MainFragment
import com.solmenix.cxr.main.tapTab
import com.solmenix.cxr.data.repositories.activityfeed.ActivityItem
import com.solmenix.cxr.data.repositories.activityfeed.ActivityItemType
import com.solmenix.cxr.data.repositories.activityfeed.MeterReadActivityPayload
import com.solmenix.cxr.network.model.Meter
import com.solmenix.cxr.network.model.MeterPoint
import com.solmenix.cxr.network.model.MeterPointSignedPayload
import com.solmenix.cxr.network.model.MeterRegister
import com.solmenix.cxr.utils.EcoDateAdapter
import java.time.Instant
import org.koin.core.context.GlobalContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.backend.Dates
import standin.backend.jsonObject

class ActivityFeedTest : AppTest() {

    private val supplyStarted = "Your energy supply with us has started. Welcome!"

    @Test
    fun feedShowsEachBubbleTheCachedPageFirstAndEarlierPagesOnScrollUp() {
        val activity = startLoggedIn()
        tapTab(activity, R.string.activity_feed)
        waitFor { activity.visibleFragment() is ActivityFeedOnboardingFragment }
        waitForNoMoreQueries()
        // The first request, sent while the tutorial still shows, asks for offset 0 and 20 items
        // for account 200001, with meter reads limited to accepted ones.
        assertEquals(
            mapOf("meter-reads.status" to listOf("accepted"), "offset" to listOf("0"), "account-id" to listOf("200001"), "limit" to listOf("20")),
            server.state.activityQueries.first()
        )
        // A new payment and one failing activity request are set up in a single locked step on
        // server.state, so the refresh after the tutorial fails before the payment can be fetched.
        synchronized(server.state) {
            server.state.account("200001")!!.payments += jsonObject(
                "paymentId" to "pay-dd-new", "date" to Dates.now(), "status" to "success", "amount" to 6200, "paymentType" to "direct-debit"
            )
            server.state.failingActivityRequests = 1
        }
        // The request count before the feed opens; later counts and offsets are measured from it.
        val queries = server.state.activityQueries.size
        finishTutorial(activity)
        waitFor { activity.visibleTab() is ActivityFeedFragment }
        val feed = activity.visibleTab() as ActivityFeedFragment
        val banner = feed.requireView().findViewById<TextView>(R.id.feedRefreshTextView)
        waitFor { banner.text == "Unable to refresh" }
        // The failed refresh is exactly one request, and the 20 rows already loaded stay on screen
        // under the failure banner.
        assertEquals(queries + 1, server.state.activityQueries.size)
        assertEquals(20, feed.adapter!!.itemCount)

        // Tapping the updating view retries. The new payment arrives as the 21st row, at index 20,
        // because the newest bubble is last.
        feed.requireView().findViewById<View>(R.id.updatingView).performClick()
        waitFor { feed.adapter!!.itemCount == 21 }
        assertEquals(listOf("Today", "Direct Debit", "Amount", "£62.00", "View payment"), bubble(feed, 20))
        waitFor { banner.text == "You're up to date" }

        // Scrolling to the top asks for the page before. The page at offset 20 takes the list to
        // 24 rows, and a second scroll asks for offset 40, which adds no rows.
        feed.list.scrollToPosition(0)
        waitFor { feed.adapter!!.itemCount == 24 }
        feed.list.scrollToPosition(0)
        waitFor { server.state.activityQueries.any { it["offset"] == listOf("40") } }
        assertEquals(listOf("20", "40"), server.state.activityQueries.drop(queries + 2).map { it.getValue("offset").single() })
        waitForNoMoreQueries()

        val bubbles = bubbles(feed)
        assertEquals(queries + 4, server.state.activityQueries.size)
        // Index 1 of each bubble is its title and index 0 its date line, oldest first.
        assertEquals(
            listOf(
                supplyStarted, "New bill", "Direct Debit", "Direct Debit", "Direct Debit",
                "Reading by our meter reader", "Reading by our meter reader", "Direct Debit", "Direct Debit", "Direct Debit",
                "Reading submitted", "Reading submitted", "New bill", "Direct Debit", "New bill", "Payment made", "Payment failed",
                "New bill", "Revised bill", "Refund", "Estimated reading", "Estimated reading", "Direct Debit", "Direct Debit"
            ),
            bubbles.map { it[1] }
        )
        // The server's items are dated in days before today, so expected dates are rebuilt at run
        // time, with a period shown as "MMM d - MMM d".
        fun day(days: Long) = format(daysAgo(days), "MMM d, yyyy")
        fun period(from: Long, to: Long) = format(daysAgo(from), "MMM d") + " - " + format(daysAgo(to), "MMM d")
        // The oldest bubble, the start of supply, shows only its date and message.
        assertEquals(listOf(format(daysAgo(700), "MMM d, yyyy"), supplyStarted), bubbles[0])
        assertEquals(listOf(day(30), "Revised bill", "Amount", "£91.80", "Bill period", period(65, 36), "View bill"), bubbles[18])
        assertEquals(listOf(day(45), "Payment failed", "Amount", "£30.00", "View payment"), bubbles[16])
        assertEquals(listOf(day(25), "Refund", "Amount", "£15.00", "View refund"), bubbles[19])
        // A two-rate electricity reading lists each register name with its value, then the date of
        // reading.
        assertEquals(
            listOf(day(110), "Reading submitted", "Electricity", "Peak (day)", "11050", "Off-peak (night)", "5480", "Date of reading", day(110)),
            bubbles[10]
        )
        // Only an estimated reading ends with the Why estimated? button text.
        assertEquals(listOf(day(20), "Estimated reading", "Gas", "Standard", "3600", "Date of reading", day(20), "Why estimated?"), bubbles[21])
    }

    @Test
    fun feedShowsTheErrorLayoutUntilTryAgainLoadsIt() {
        val activity = startLoggedIn()
        // With the next two activity requests failing, the feed gets no rows, so no adapter is set
        // and the error layout shows. Try again then loads rows and hides it.
        server.state.failingActivityRequests = 2
        tapTab(activity, R.string.activity_feed)
        finishTutorial(activity)
        waitFor { activity.visibleTab() is ActivityFeedFragment }
        val feed = activity.visibleTab() as ActivityFeedFragment
        val error = feed.requireView().findViewById<View>(R.id.errorLayout)
        waitFor { error.visibility == View.VISIBLE }
        assertEquals(null, feed.adapter)

        activity.tap(R.id.errorTryAgainButton)
        waitFor { (feed.adapter?.itemCount ?: 0) > 0 }
        assertEquals(View.GONE, error.visibility)
    }

    @Test
    fun anItemMissingItsAmountIsLeftOutAndTheRestOfThePageShows() {
        val activity = startLoggedIn()
        synchronized(server.state) {
            // This payment has no amount. The page still loads without the error layout, one item
            // short: 19 rows instead of the 20 the first page shows otherwise.
            server.state.account("200001")!!.payments += jsonObject(
                "paymentId" to "pay-no-amount", "date" to Dates.now(), "status" to "success", "paymentType" to "direct-debit"
            )
        }
        val feed = openFeed(activity)
        assertEquals(View.GONE, feed.requireView().findViewById<View>(R.id.errorLayout).visibility)
        waitForNoMoreQueries()
        assertEquals(19, feed.adapter!!.itemCount)
    }

    @Test
    fun whyEstimatedOpensFromAnEstimatedReadingAndShowsItsHelp() {
        val activity = startLoggedIn()
        val feed = openFeed(activity)
        loadWholeFeed(feed)
        val readings = bubbles(feed).filter { it[1].startsWith("Reading") }
        assertTrue(readings.isNotEmpty())
        // Readings whose titles start with Reading never offer Why estimated?; only those titled
        // Estimated reading do.
        assertFalse(readings.any { "Why estimated?" in it })

        // tapBubble taps the button of the newest Estimated reading bubble that mentions Gas.
        tapBubble(feed, "Estimated reading", "Gas")
        waitFor { activity.visibleFragment() is WhyEstimatedFragment }
        activity.tap(R.id.toolbarSubtitleButton)
        waitFor { activity.visibleFragment() is HelpContentFragment }
    }

    @Test
    fun tutorialShowsOnTheFirstVisitOnly() {
        val activity = startLoggedIn()
        tapTab(activity, R.string.activity_feed)
        // The tutorial has four pages, and their titles are collected as each button is tapped.
        assertEquals(listOf("Your new activity feed", "Activity messages", "Made by us", "Made by you"), finishTutorial(activity))
        waitFor { activity.visibleTab() is ActivityFeedFragment }

        tapTab(activity, R.string.home)
        // On the second visit no tutorial is expected. After two seconds idle, MainFragment is
        // still the visible screen, so no onboarding screen was put on top.
        openFeed(activity, tutorial = false)
        idle(2000)
        assertTrue(activity.visibleFragment() is MainFragment)
    }

    @Test
    fun readGroupsWithoutRegistersLeaveTheOtherGroupsAndTimesWithoutFractionsKeepTheirTime() {
        // startApp brings the app up so the view model can be taken from Koin below.
        startApp()
        // The meter point lists one meter, M1, with one register. The payload holds a read on M1
        // two days ago and a read on OLD one day ago.
        val register = MeterRegister("1", 5, 0, "STANDARD", null)
        val meterPoint = MeterPoint("E1", "ELECTRICITY", null, null, null, null, null, null, listOf(Meter("M1", listOf(register))), null, MeterPointSignedPayload("", emptyMap()))
        fun read(day: Long, meter: String) = MeterReadActivityPayload.MetersAccepted(daysAgo(day), 100f, "Customer", null, null, meter, "1")
        val item = ActivityItem("r", ActivityItemType.METER_READ, daysAgo(1), "c", "a", MeterReadActivityPayload("E1", listOf(read(2, "M1"), read(1, "OLD"))))
        val bubbles = GlobalContext.get().koin.get<ActivityFeedViewModel>().regroupReads(listOf(item), listOf(meterPoint))
        // The OLD read, for a meter the point does not list, is dropped while the M1 read stays:
        // one bubble with one read, dated two days ago.
        assertEquals(listOf(listOf(daysAgo(2))), bubbles.map { (it.payload as MeterReadActivityPayload).readValues.map { read -> read.date } })

        // A time with no fractional seconds must keep its hours and minutes when parsed.
        assertEquals(Instant.parse("2024-05-01T10:30:00Z"), EcoDateAdapter.parse("2024-05-01T10:30:00Z")!!.toInstant())
    }
}
