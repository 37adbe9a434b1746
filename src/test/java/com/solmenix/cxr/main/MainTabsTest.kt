package com.solmenix.cxr.main

import com.solmenix.cxr.AppTest
import com.solmenix.cxr.R
import com.solmenix.cxr.activityfeed.ActivityFeedFragment
import com.solmenix.cxr.activityfeed.onboarding.ActivityFeedOnboardingFragment
import com.solmenix.cxr.home.HomeFragment
import com.solmenix.cxr.meterread.MeterReadFragment
import com.solmenix.cxr.moremenu.MoreMenuFragment
import com.solmenix.cxr.payments.makeapayment.MakePaymentFragment
import com.solmenix.cxr.payments.spayg.main.SpaygMainTopUpFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MainTabsTest : AppTest() {

    @Test
    fun defaultAccountHasItsTabsAndEachTabShowsItsScreen() {
        val activity = startLoggedIn()
        waitFor { activity.currentTab() is HomeFragment && activity.tabTitles().isNotEmpty() }
        assertEquals(listOf("Home", "Bills", "Activity", "Readings", "Pay", "More"), activity.tabTitles())

        tapTab(activity, R.string.activity_feed)
        waitFor { activity.visibleFragment() is ActivityFeedOnboardingFragment }
        activity.onBackPressed()
        waitFor { activity.currentTab() is ActivityFeedFragment }
        activity.addCamera()
        tapTab(activity, R.string.enter_reading)
        waitFor { activity.currentTab() is MeterReadFragment }
        tapTab(activity, R.string.pay_bill)
        waitFor { activity.currentTab() is MakePaymentFragment }
        tapTab(activity, R.string.more)
        waitFor { activity.currentTab() is MoreMenuFragment }
        tapTab(activity, R.string.home)
        waitFor { activity.currentTab() is HomeFragment }
        assertNull(activity.closedBanner())
    }

    @Test
    fun spaygAccountHasTopUpInPlaceOfReadingAndPayBill() {
        val activity = startLoggedIn("sam.patel@example.com")
        waitFor { activity.currentTab() is HomeFragment && activity.tabTitles().isNotEmpty() }
        assertEquals(listOf("Home", "Activity", "Top up", "More"), activity.tabTitles())

        tapTab(activity, R.string.top_up)
        waitFor { activity.currentTab() is SpaygMainTopUpFragment }
    }

    @Test
    fun closingAndClosedAccountsShowTheirBannerExceptOnTheMoreTab() {
        val activity = startLoggedIn("jordan.lee@example.com")
        chooseAccount(activity, "100000005")
        waitFor { activity.closedBanner() == "Account closing" }

        tapTab(activity, R.string.more)
        waitFor { activity.currentTab() is MoreMenuFragment }
        assertNull(activity.closedBanner())

        tapTab(activity, R.string.home)
        waitFor { activity.currentTab() is HomeFragment }
        activity.tap(R.id.button)
        chooseAccount(activity, "10000004")
        waitFor { activity.closedBanner() == "Account closed" }
    }
}
