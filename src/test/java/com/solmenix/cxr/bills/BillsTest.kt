/*
 * Tests the Bills tab and the bill summary. It covers the history list with its balance, latest
 * bill and year headers, and the summary's texts. It checks saving the bill PDF to the cache,
 * first with no viewer app and then with one. It opens a summary from a deep link, from a feed
 * bubble and for an unknown bill number. It also covers how a missing payment method or a closed
 * account changes the buttons, and the latest bill's issued wording. Bill dates are set in days
 * before today, so expected texts are built at run time from daysAgo and format.
 */
package com.solmenix.cxr.bills

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.LayoutInflater
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.AppTest
import com.solmenix.cxr.R
import com.solmenix.cxr.accounts.AccountSelectionFragment
import com.solmenix.cxr.activityfeed.openFeed
import com.solmenix.cxr.activityfeed.tapBubble
import com.solmenix.cxr.bills.history.BillsFragment
import com.solmenix.cxr.bills.history.LatestBillPeriod
import com.solmenix.cxr.bills.summary.BillSummaryFragment
import com.solmenix.cxr.initial.InitialActivity
import com.solmenix.cxr.login.submitLogIn
import com.solmenix.cxr.main.MainFragment
import com.solmenix.cxr.main.shownTexts
import com.solmenix.cxr.main.tapTab
import com.solmenix.cxr.network.model.Bill
import com.solmenix.cxr.utils.SolmenixDialog
import java.io.File
import java.util.Calendar
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast

class BillsTest : AppTest() {

    @Before
    fun loadViewModels() = loadBillViewModels()

    private val address = "12 Orchard Lane, Thornbury Green, Norwich, NR1 4AB"

    private fun long(date: Date) = format(date, "MMMM d, yyyy")

    private fun short(from: Long, to: Long) = format(daysAgo(from), "MMM d") + " - " + format(daysAgo(to), "MMM d")

    private fun year(date: Date) = Calendar.getInstance().apply { time = date }.get(Calendar.YEAR)

    /** The summary's period: the year shows only when the period spans two years. */
    private fun period(from: Long, to: Long): String {
        val pattern = if (year(daysAgo(from)) == year(daysAgo(to))) "MMMM d" else "MMMM d, yyyy"
        return format(daysAgo(from), pattern) + " - " + format(daysAgo(to), pattern)
    }

    private fun AppTest.openBills(activity: InitialActivity): RecyclerView {
        tapTab(activity, R.string.bills)
        // The wait covers both the adapter and the first row's text, because the rows are read
        // right after.
        waitFor { (activity.visibleTab() as? BillsFragment)?.adapter != null }
        val list = activity.visibleTab()!!.requireView().findViewById<RecyclerView>(R.id.billsRecyclerView)
        waitFor { row(list, 0).shownTexts().isNotEmpty() }
        return list
    }

    private fun AppTest.summaryTexts(activity: InitialActivity, number: String): List<String> {
        // The wait also matches the bill number, so a summary left over from an earlier bill is
        // not read; drop(1) leaves out the first text shown.
        waitFor { activity.visibleFragment() is BillSummaryFragment && activity.screenView<TextView>(R.id.billNumberTextView).text == number }
        return activity.visibleFragment()!!.requireView().shownTexts().drop(1)
    }

    @Test
    fun billHistoryShowsBalanceLatestBillAndBillsByYear() {
        val activity = startLoggedIn()
        val list = openBills(activity)

        // Newest first: number, amount, issued and period in days before today.
        val older = listOf(
            listOf("B0001003", "£96.20", 35L, 65L, 36L), listOf("B0001002", "£112.75", 65L, 95L, 66L),
            listOf("B0001001", "£128.40", 95L, 126L, 96L), listOf("B0001000", "£140.05", 400L, 431L, 401L)
        )
        // The balance row and the latest bill, B0001004 at £91.80, come first. The latest bill's
        // row shows its issue wording where older rows show their number.
        val expected = mutableListOf(
            listOf("Your current balance", "£42.50", "Debit"),
            listOf(short(65, 36), "£91.80", "Issued 30 days ago, " + long(daysAgo(30)))
        )
        // A year header row is added whenever a bill's issue year differs from the one before it,
        // starting from the latest bill's year. The bill 400 days back is at least 370 days older
        // than the one 30 days back, so its year always gets a header, which the last assertion
        // checks.
        var previousYear = year(daysAgo(30))
        older.forEach { (number, amount, issued, from, to) ->
            val billYear = year(daysAgo(issued as Long))
            if (billYear != previousYear) expected += listOf(billYear.toString())
            previousYear = billYear
            expected += listOf(short(from as Long, to as Long), amount as String, number as String)
        }
        assertEquals(expected, rowTexts(list))
        assertTrue(expected.contains(listOf(year(daysAgo(400)).toString())))
    }

    @Test
    fun billSummaryFromHistoryOpensThePdfInAViewerOrSaysThereIsNone() {
        val activity = startLoggedIn()
        val list = openBills(activity)
        row(list, 3).performClick()
        assertEquals(
            listOf("£112.75", long(daysAgo(65)), period(95, 66), "Direct Debit", "Supply address:", address, "Bill number:", "B0001002", "View bill PDF"),
            summaryTexts(activity, "B0001002")
        )
        // Gives the cache directory file-system stats under Robolectric before the PDF is written
        // into it.
        ShadowStatFs.registerStats(activity.cacheDir, 1000, 1000, 1000)

        // With no app able to show PDFs, the file is still saved in the cache's bills folder, and
        // a toast says no app was found.
        activity.tap(R.id.primaryButton)
        waitFor { ShadowToast.getTextOfLatestToast() == "No app found to open PDF files" }
        assertEquals(listOf("bill-B0001002.pdf"), File(activity.cacheDir, "bills").list()!!.toList())

        // Registering an activity with a VIEW filter for application/pdf makes the next tap start
        // it. The intent carries a content URI for the cached file and only the read-grant flag.
        val viewer = ComponentName("com.example.pdfviewer", "com.example.pdfviewer.ViewerActivity")
        shadowOf(activity.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(activity.packageManager).addIntentFilterForActivity(
            viewer, IntentFilter(Intent.ACTION_VIEW, "application/pdf").apply { addCategory(Intent.CATEGORY_DEFAULT) }
        )
        activity.tap(R.id.primaryButton)
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/pdf", intent.type)
        assertEquals(Uri.parse("content://com.solmenix.onlineaccount/bills/bill-B0001002.pdf"), intent.data)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags)
        // The cached file must be a PDF that names the bill.
        val pdf = File(activity.cacheDir, "bills/bill-B0001002.pdf").readText()
        assertTrue(pdf.startsWith("%PDF-"))
        assertTrue(pdf.contains("Bill B0001002"))
    }

    @Test
    fun billSummaryOpensFromADeepLinkAfterLogInFromAFeedBubbleAndSaysWhenABillIsUnknown() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("exampleenergy://bills/summary?displayNumber=B0001003&accountId=200001"))
        val controller = Robolectric.buildActivity(InitialActivity::class.java, link).setup()
        val activity = controller.get()
        // The link in the launch intent opens B0001003's summary once login finishes.
        submitLogIn(activity = activity)
        assertEquals("£96.20", summaryTexts(activity, "B0001003").first())
        // Back returns to the main screen, where the Revised bill bubble in the feed opens
        // B0001004.
        activity.onBackPressed()

        val feed = openFeed(activity)
        tapBubble(feed, "Revised bill")
        assertEquals("£91.80", summaryTexts(activity, "B0001004").first())

        // newIntent hands a link to the running activity. B0009999 matches no bill, so the summary
        // shows its dialog with the load error.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("exampleenergy://bills/summary?displayNumber=B0009999&accountId=200001")))
        // The last summary with a view is taken, because earlier summaries may still be in the
        // fragment manager.
        fun unknown() = activity.supportFragmentManager.fragments.filterIsInstance<BillSummaryFragment>().lastOrNull { it.view != null }
        waitFor { unknown()?.childFragmentManager?.fragments?.any { it is SolmenixDialog } == true }
        assertEquals(listOf("We couldn't load this bill. Please try again."), unknown()!!.requireView().shownTexts().drop(1))
    }

    @Test
    fun payAndPdfButtonsFollowThePaymentMethod() {
        // With the payment method set to null, the summary drops the Direct Debit line and offers
        // Make a payment before the PDF button.
        synchronized(server.state) { server.state.account("200001")!!.account["paymentMethod"] = null }
        val activity = startLoggedIn()
        row(openBills(activity), 1).performClick()
        assertEquals(
            listOf("£91.80", long(daysAgo(30)), period(65, 36), "Supply address:", address, "Bill number:", "B0001004", "Make a payment", "View bill PDF"),
            summaryTexts(activity, "B0001004")
        )
    }

    @Test
    fun aClosedAccountsBillOffersOnlyThePdf() {
        val activity = startApp()
        submitLogIn("jordan.lee@example.com", activity = activity)
        waitFor(60_000) { activity.supportFragmentManager.fragments.any { it is AccountSelectionFragment && it.view != null } }
        val selection = activity.supportFragmentManager.fragments.filterIsInstance<AccountSelectionFragment>().single()
        val accounts = selection.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { (accounts.adapter?.itemCount ?: 0) > 0 }
        // The closed account is found by its number among the chooser's rows rather than by a
        // fixed position.
        val position = rowTexts(accounts).indexOfFirst { texts -> texts.any { "10000004" in it } }
        row(accounts, position).performClick()
        waitFor { activity.supportFragmentManager.fragments.none { it is AccountSelectionFragment } }
        waitFor { activity.visibleFragment() is MainFragment }

        row(openBills(activity), 1).performClick()
        // For this closed account the summary has no payment method line and no Make a payment,
        // only View bill PDF.
        assertEquals(
            listOf("£38.65", long(daysAgo(80)), period(120, 90), "Supply address:", "22 Station Road, York, YO1 7HH", "Bill number:", "B0004001", "View bill PDF"),
            summaryTexts(activity, "B0004001")
        )
    }

    @Test
    fun latestBillSaysHowLongAgoItWasIssued() {
        val activity = startApp()
        val day = 24 * 60 * 60 * 1000L
        fun issued(date: Date): String {
            val view = LayoutInflater.from(activity).inflate(R.layout.item_bills_latest, null)
            // LatestBillPeriod is bound straight to an inflated row, outside any list, with a Bill
            // whose issue date is the one under test.
            LatestBillPeriod(view).updateView(Bill(true, date, "Bill", 10.0, null, "B1", null, null, null, null, null), true)
            return view.findViewById<TextView>(R.id.issueDateTextView).text.toString()
        }
        val now = System.currentTimeMillis()
        fun ago(days: Int) = Date(now - days * day)

        // The wording follows the bill's age: today, yesterday, then days up to 30, then months,
        // so 40 days reads 1 month and 95 days reads 3 months.
        assertEquals("Issued today, " + long(Date(now)), issued(Date(now)))
        assertEquals("Issued yesterday, " + long(ago(1)), issued(ago(1)))
        assertEquals("Issued 5 days ago, " + long(ago(5)), issued(ago(5)))
        assertEquals("Issued 30 days ago, " + long(ago(30)), issued(ago(30)))
        assertEquals("Issued 1 month ago, " + long(ago(40)), issued(ago(40)))
        assertEquals("Issued 3 months ago, " + long(ago(95)), issued(ago(95)))
        // A date two days in the future gets no Issued wording, only the date.
        assertEquals(long(ago(-2)), issued(ago(-2)))
    }
}
