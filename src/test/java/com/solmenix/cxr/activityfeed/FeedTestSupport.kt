package com.solmenix.cxr.activityfeed

import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.solmenix.cxr.AppTest
import com.solmenix.cxr.R
import com.solmenix.cxr.activityfeed.onboarding.ActivityFeedOnboardingFragment
import com.solmenix.cxr.bills.idle
import com.solmenix.cxr.bills.row
import com.solmenix.cxr.bills.rowTexts
import com.solmenix.cxr.bills.visibleTab
import com.solmenix.cxr.main.shownTexts
import com.solmenix.cxr.main.tapTab

/** Taps the tutorial's button on each page until it closes; returns the pages' titles. */
fun AppTest.finishTutorial(activity: FragmentActivity): List<String> {
    waitFor { activity.visibleFragment() is ActivityFeedOnboardingFragment }
    val titles = mutableListOf<String>()
    while (activity.visibleFragment() is ActivityFeedOnboardingFragment) {
        val pages = activity.screenView<ViewPager2>(R.id.viewPager)
        val buttons = activity.screenView<ViewPager2>(R.id.buttonViewPager)
        waitFor { (buttons.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(buttons.currentItem) != null }
        titles += pageTitle(pages)
        (buttons.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(buttons.currentItem)!!
            .itemView.findViewById<Button>(R.id.button).performClick()
        waitFor { activity.visibleFragment() !is ActivityFeedOnboardingFragment || pageTitle(pages) != titles.last() }
    }
    return titles
}

private fun pageTitle(pages: ViewPager2): String =
    (pages.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pages.currentItem)
        ?.itemView?.findViewById<TextView>(R.id.titleTextView)?.text?.toString() ?: ""

/** Opens the Activity tab, going through the tutorial when it shows, and returns the feed once it shows rows. */
fun AppTest.openFeed(activity: FragmentActivity, tutorial: Boolean = true): ActivityFeedFragment {
    tapTab(activity, R.string.activity_feed)
    if (tutorial) finishTutorial(activity)
    waitFor { ((activity.visibleTab() as? ActivityFeedFragment)?.adapter?.itemCount ?: 0) > 0 }
    return activity.visibleTab() as ActivityFeedFragment
}

val ActivityFeedFragment.list: RecyclerView get() = requireView().findViewById(R.id.feedRecyclerView)

/** Each bubble's texts, oldest first. Scrolling to the top asks for the next page: see [loadWholeFeed]. */
fun AppTest.bubbles(feed: ActivityFeedFragment): List<List<String>> = rowTexts(feed.list)

fun AppTest.bubble(feed: ActivityFeedFragment, position: Int): List<String> = row(feed.list, position).shownTexts()

/** Waits until the app has made no activity request for a while. */
fun AppTest.waitForNoMoreQueries() {
    do {
        val queries = server.state.activityQueries.size
        idle(1500)
    } while (server.state.activityQueries.size != queries)
}

/** Scrolls to the top until the app asks for no further page. */
fun AppTest.loadWholeFeed(feed: ActivityFeedFragment) {
    waitForNoMoreQueries()
    do {
        val queries = server.state.activityQueries.size
        feed.list.scrollToPosition(0)
        waitForNoMoreQueries()
    } while (server.state.activityQueries.size != queries)
}

/** Taps the button of the newest bubble with this title and value. */
fun AppTest.tapBubble(feed: ActivityFeedFragment, title: String, value: String? = null) {
    val position = (feed.adapter!!.itemCount - 1 downTo 0).first { bubble(feed, it).let { texts -> texts.getOrNull(1) == title && (value == null || value in texts) } }
    row(feed.list, position).findViewById<Button>(R.id.chatboxButton).performClick()
}
