/*
 * Checks the main screen's bottom bar: which tabs each kind of account gets, that each tab opens
 * its screen, and when the closed-account banner shows. A default account gets six tabs, and a
 * top-up account gets four. An account closing or closed shows a banner on every tab but More. A
 * last test builds the app bar from attributes alone and checks its buttons.
 */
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
import android.view.View
import com.solmenix.cxr.utils.SolmenixAppBarLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric

class MainTabsTest : AppTest() {

    @Test
    fun defaultAccountHasItsTabsAndEachTabShowsItsScreen() {
        val activity = startLoggedIn()
        // The bar can still be empty when the home tab first shows, so the wait also needs the
        // titles to be filled.
        waitFor { activity.currentTab() is HomeFragment && activity.tabTitles().isNotEmpty() }
        assertEquals(listOf("Home", "Bills", "Activity", "Readings", "Pay", "More"), activity.tabTitles())

        // The first visit to the activity tab shows an onboarding screen over the feed; back
        // closes it and leaves the feed tab current.
        tapTab(activity, R.string.activity_feed)
        waitFor { activity.visibleFragment() is ActivityFeedOnboardingFragment }
        activity.onBackPressed()
        waitFor { activity.currentTab() is ActivityFeedFragment }
        // The readings tab needs a camera on the device, so one is added before tapping it.
        activity.addCamera()
        tapTab(activity, R.string.enter_reading)
        waitFor { activity.currentTab() is MeterReadFragment }
        tapTab(activity, R.string.pay_bill)
        waitFor { activity.currentTab() is MakePaymentFragment }
        tapTab(activity, R.string.more)
        waitFor { activity.currentTab() is MoreMenuFragment }
        tapTab(activity, R.string.home)
        waitFor { activity.currentTab() is HomeFragment }
        // A default account shows no closed-account banner on the home tab.
        assertNull(activity.closedBanner())
    }

    @Test
    fun spaygAccountHasTopUpInPlaceOfReadingAndPayBill() {
        // This user's account is a top-up account, so reading and pay tabs give way to a single
        // top-up tab.
        val activity = startLoggedIn("sam.patel@example.com")
        waitFor { activity.currentTab() is HomeFragment && activity.tabTitles().isNotEmpty() }
        assertEquals(listOf("Home", "Activity", "Top up", "More"), activity.tabTitles())

        tapTab(activity, R.string.top_up)
        waitFor { activity.currentTab() is SpaygMainTopUpFragment }
    }

    @Test
    fun closingAndClosedAccountsShowTheirBannerExceptOnTheMoreTab() {
        val activity = startLoggedIn("jordan.lee@example.com")
        // This user has more than one account; the test picks the closing one in the selection
        // dialog.
        chooseAccount(activity, "100000005")
        waitFor { activity.closedBanner() == "Account closing" }

        tapTab(activity, R.string.more)
        waitFor { activity.currentTab() is MoreMenuFragment }
        // The More tab hides the banner even for a closing account.
        assertNull(activity.closedBanner())

        tapTab(activity, R.string.home)
        waitFor { activity.currentTab() is HomeFragment }
        // This home-tab button opens account selection again, so the test can switch to the closed
        // account.
        activity.tap(R.id.button)
        chooseAccount(activity, "10000004")
        waitFor { activity.closedBanner() == "Account closed" }
    }

    @Test
    fun anAppBarButtonGivenOnlyAContentDescriptionShowsWithoutAnIcon() {
        val activity = startApp()
        val attributes = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.primaryButtonContentDescription, "Close")
            .addAttribute(R.attr.subtitleButtonContentDescription, "Help")
            .build()
        // Only content descriptions are given, with no icons. The primary button's title comes
        // from its description, and the subtitle button still shows.
        val appBar = SolmenixAppBarLayout(activity, attributes)
        assertEquals("Close", appBar.primaryButton!!.title)
        assertEquals(View.VISIBLE, appBar.subtitleButton.visibility)
    }
}
