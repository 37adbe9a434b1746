/*
 * Tests the feed's filter sheet. The helpers open it from the toolbar button, read each row's
 * label and tick, tick a row by its label, and apply, after which the sheet is gone. Each test
 * then compares the query the app sends, as recorded in server.state.activityQueries, and the
 * bubble titles the feed shows. It does this for account 200001's filter set and for account
 * 200002's payment and top-up filters, including the empty state.
 */
package com.solmenix.cxr.activityfeed

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.AppTest
import com.solmenix.cxr.R
import com.solmenix.cxr.activityfeed.filter.FilterFragment
import com.solmenix.cxr.bills.row
import com.solmenix.cxr.bills.rowTexts
import org.junit.Assert.assertEquals
import org.junit.Test

class FeedFilterTest : AppTest() {

    /**
     * The wait needs the sheet's view and not only its fragment, since the rows are read from it;
     * single fails if two sheets are open.
     */
    private fun AppTest.openFilters(activity: FragmentActivity, feed: ActivityFeedFragment): FilterFragment {
        feed.requireView().findViewById<View>(R.id.toolbarSubtitleButton).performClick()
        waitFor { activity.supportFragmentManager.fragments.any { it is FilterFragment && it.view != null } }
        return activity.supportFragmentManager.fragments.filterIsInstance<FilterFragment>().single()
    }

    private val FilterFragment.list: RecyclerView get() = requireView().findViewById(R.id.filterRecyclerView)

    /** Each filter's label and whether it is ticked. */
    private fun AppTest.choices(sheet: FilterFragment): List<Pair<String, Boolean>> = rowTexts(sheet.list).indices.map {
        val row = row(sheet.list, it)
        row.findViewById<TextView>(R.id.filterLabel).text.toString() to row.findViewById<CheckBox>(R.id.filterCheckbox).isChecked
    }

    private fun AppTest.tick(sheet: FilterFragment, label: String) {
        // The position is -1 when no row carries the label.
        val position = choices(sheet).indexOfFirst { it.first == label }
        row(sheet.list, position).findViewById<CheckBox>(R.id.filterCheckbox).performClick()
    }

    private fun AppTest.apply(activity: FragmentActivity, sheet: FilterFragment) {
        sheet.requireView().findViewById<Button>(R.id.applyFiltersButton).performClick()
        // Applying closes the sheet, and the wait lasts until no FilterFragment is left.
        waitFor { activity.supportFragmentManager.fragments.none { it is FilterFragment } }
    }

    private fun AppTest.titles(feed: ActivityFeedFragment): List<String> {
        // Requests must stop first, so the titles come from the finished filtered list rather than
        // one still loading.
        waitForNoMoreQueries()
        return bubbles(feed).map { it[1] }
    }

    @Test
    fun filtersNarrowTheFeedAndSelectingAllRemovesThem() {
        val activity = startLoggedIn()
        val feed = openFeed(activity)
        loadWholeFeed(feed)
        // The titles of the whole unfiltered feed, compared again once the filters are cleared.
        val everything = titles(feed)

        var sheet = openFilters(activity, feed)
        assertEquals(
            listOf("Bills", "Meter readings", "Gas", "Electricity", "Payments", "Other").map { it to true },
            choices(sheet)
        )
        // With everything ticked, toggleAll clears every row, so only the two ticks below stay.
        // Ticking Gas also ticks Meter readings.
        sheet.requireView().findViewById<Button>(R.id.toggleAll).performClick()
        tick(sheet, "Bills")
        tick(sheet, "Gas")
        assertEquals(
            listOf("Bills" to true, "Meter readings" to true, "Gas" to true, "Electricity" to false, "Payments" to false, "Other" to false),
            choices(sheet)
        )
        apply(activity, sheet)
        waitFor { server.state.activityQueries.any { it["activity-type"] != null } }
        // Besides the accepted status, offset 0, account and page size 20 already sent, the
        // filtered query names the bills and meter-reads types and gas as the fuel for meter
        // reads.
        assertEquals(
            mapOf(
                "activity-type" to listOf("bills", "meter-reads"), "meter-reads.fuel-type" to listOf("gas"),
                "meter-reads.status" to listOf("accepted"), "offset" to listOf("0"), "account-id" to listOf("200001"), "limit" to listOf("20")
            ),
            server.state.activityQueries.first { it["activity-type"] != null }
        )
        assertEquals(
            listOf(
                "New bill", "Reading by our meter reader", "Reading submitted", "New bill", "New bill", "New bill", "Revised bill", "Estimated reading"
            ),
            titles(feed)
        )

        sheet = openFilters(activity, feed)
        sheet.requireView().findViewById<Button>(R.id.toggleAll).performClick()
        // Pressing toggleAll twice ends with all filters selected. The next query then carries no
        // activity-type, and the whole feed matches the unfiltered titles again.
        sheet.requireView().findViewById<Button>(R.id.toggleAll).performClick()
        apply(activity, sheet)
        waitFor { server.state.activityQueries.last()["activity-type"] == null }
        loadWholeFeed(feed)
        assertEquals(everything, titles(feed))
    }

    @Test
    fun payAsYouGoFiltersNarrowTopUpsByFuelAndShowTheEmptyState() {
        val activity = startLoggedIn("sam.patel@example.com")
        val feed = openFeed(activity)
        // The feed refreshes from the network a second after it opens; filters wait for that, as a
        // refresh still running when they are applied lands in the filtered list.
        waitForNoMoreQueries()
        var sheet = openFilters(activity, feed)
        assertEquals(
            listOf("Payments", "Top-ups", "Gas top-ups", "Electricity top-ups", "Refunds", "Other").map { it to true },
            choices(sheet)
        )
        sheet.requireView().findViewById<Button>(R.id.toggleAll).performClick()
        tick(sheet, "Gas top-ups")
        apply(activity, sheet)
        waitFor { server.state.activityQueries.any { it["activity-type"] != null } }
        // Ticking Gas top-ups alone becomes the payments type with success, failed and unknown
        // statuses, the top-up flag and gas as the fuel type.
        assertEquals(
            mapOf(
                "activity-type" to listOf("payments"), "payments.status" to listOf("success", "failed", "unknown"),
                "payments.is-topup" to listOf("true"), "payments.fuel-type" to listOf("gas"),
                "offset" to listOf("0"), "account-id" to listOf("200002"), "limit" to listOf("20")
            ),
            server.state.activityQueries.first { it["activity-type"] != null }
        )
        waitFor { feed.adapter!!.itemCount == 1 }
        // One gas top-up matches; drop(1) leaves out its date line.
        assertEquals(listOf("Top up", "Gas", "Top-up amount", "£15.00", "View top-up"), bubble(feed, 0).drop(1))

        sheet = openFilters(activity, feed)
        sheet.requireView().findViewById<Button>(R.id.toggleAll).performClick()
        // Refunds alone ask for the full-refund and partial-refund statuses. The feed gets no
        // rows, so the no-activity view shows over an empty adapter.
        tick(sheet, "Refunds")
        apply(activity, sheet)
        waitFor { server.state.activityQueries.last()["payments.status"] == listOf("full-refund", "partial-refund") }
        waitFor { feed.requireView().findViewById<View>(R.id.noActivityView).visibility == View.VISIBLE }
        assertEquals(0, feed.adapter!!.itemCount)
    }
}
