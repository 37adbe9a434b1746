package com.solmenix.cxr.activityfeed

import android.widget.Button
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.solmenix.cxr.AppTest
import com.solmenix.cxr.R
import com.solmenix.cxr.activityfeed.onboarding.ActivityFeedOnboardingFragment
import com.solmenix.cxr.bills.shownTexts
import com.solmenix.cxr.bills.tapTab
import com.solmenix.cxr.bills.visibleTab
import org.junit.Test

class ActivityFeedTest : AppTest() {

    @Test
    fun feed() {
        val activity = startLoggedIn(System.getProperty("email") ?: "alex.morgan@example.com")
        tapTab(activity, R.string.activity_feed)
        waitFor { activity.visibleFragment() is ActivityFeedOnboardingFragment }
        while (activity.visibleFragment() is ActivityFeedOnboardingFragment) {
            val pager = activity.screenView<ViewPager2>(R.id.buttonViewPager)
            val rv = pager.getChildAt(0) as RecyclerView
            val b = rv.findViewHolderForAdapterPosition(pager.currentItem)!!.itemView.findViewById<Button>(R.id.button)
            println("tap " + b.text)
            b.performClick()
            waitFor { true }
        }
        waitFor { (activity.visibleTab() as? ActivityFeedFragment)?.adapter != null }
        val feed = activity.visibleTab() as ActivityFeedFragment
        val list = feed.requireView().findViewById<RecyclerView>(R.id.feedRecyclerView)
        waitFor(3000) { false.also { } ; true }
        val n = feed.adapter!!.itemCount
        for (i in 0 until n) {
            list.scrollToPosition(i)
            waitFor { list.findViewHolderForAdapterPosition(i) != null }
            println("$i " + list.findViewHolderForAdapterPosition(i)!!.itemView.shownTexts())
        }
    }
}
