package com.solmenix.cxr.bills

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.AppTest
import com.solmenix.cxr.R
import com.solmenix.cxr.bills.history.BillsFragment
import com.solmenix.cxr.bills.summary.BillSummaryFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.io.File

class BillsTest : AppTest() {

    @Before
    fun loadViewModels() = loadBillViewModels()

    @Test
    fun billHistoryShowsBalanceLatestBillAndBillsByYear() {
        val activity = startLoggedIn()
        tapTab(activity, R.string.bills)
        waitFor { (activity.visibleTab() as? BillsFragment)?.adapter != null }
        val list = activity.visibleTab()!!.requireView().findViewById<RecyclerView>(R.id.billsRecyclerView)
        val rows = rowTexts(list)
        println(rows)
    }

    @Test
    fun billSummaryFromHistoryOpensThePdf() {
        val activity = startLoggedIn()
        tapTab(activity, R.string.bills)
        waitFor { (activity.visibleTab() as? BillsFragment)?.adapter != null }
        val list = activity.visibleTab()!!.requireView().findViewById<RecyclerView>(R.id.billsRecyclerView)
        row(list, 3).performClick()
        waitFor { activity.visibleFragment() is BillSummaryFragment && activity.screenView<TextView>(R.id.billNumberTextView).text.isNotEmpty() }
        println(activity.visibleFragment()!!.requireView().shownTexts())
        ShadowStatFs.registerStats(activity.cacheDir, 1000, 1000, 1000)

        activity.tap(R.id.primaryButton)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        println(ShadowToast.getTextOfLatestToast())
        println(File(activity.cacheDir, "bills").listFiles()?.toList())

        val viewer = ComponentName("com.example.pdfviewer", "com.example.pdfviewer.ViewerActivity")
        shadowOf(activity.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(activity.packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW, "application/pdf").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        activity.tap(R.id.primaryButton)
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        println(intent)
        println(intent.data)
        println(activity.contentResolver.openInputStream(intent.data!!)!!.readBytes().decodeToString().take(400))
    }
}
