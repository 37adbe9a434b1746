/*
 * Checks the home tab for several seeded customers: greeting, address, account status, balance or
 * meter top-ups, content cards, account switching and refresh. A tall screen config lets every row
 * lay out, so shownTexts sees them all in screen order. setLocalHour moves the JVM default time
 * zone so the greeting's hour can be chosen, and the @After method restores the zone saved when
 * the test instance was made. Reloads go through pullToRefresh, which refreshUntil repeats,
 * skipping any poll while a load runs, until the wanted text shows.
 */
package com.solmenix.cxr.home

import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.solmenix.cxr.AppTest
import com.solmenix.cxr.R
import com.solmenix.cxr.main.chooseAccount
import com.solmenix.cxr.main.currentTab
import com.solmenix.cxr.main.installBrowser
import com.solmenix.cxr.main.shownTexts
import com.solmenix.cxr.main.tapText
import com.solmenix.cxr.payments.makeapayment.MakePaymentFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Instant
import java.time.ZoneOffset
import java.util.TimeZone

/** A tall screen, so every home row is laid out. */
@Config(qualifiers = "h2000dp")
class HomeTest : AppTest() {
    /**
     * Read once per test instance, before any setLocalHour call, so the zone put back afterwards
     * is the original one.
     */
    private val timeZone = TimeZone.getDefault()

    @After
    fun restoreTimeZone() = TimeZone.setDefault(timeZone)

    /** Moves the default time zone so that the local hour now is [hour]. */
    private fun setLocalHour(hour: Int) {
        // Uses the UTC hour as the base; a whole-hour offset leaves the minutes unchanged.
        val utcHour = Instant.now().atZone(ZoneOffset.UTC).hour
        // floorMod gives 0..23, and values above 14 wrap to negatives, so offsets run from -9 to
        // +14. Example: UTC hour 20 and wanted hour 9 give floorMod(-11, 24) = 13, so +13; UTC 3
        // and wanted 22 give 19, which becomes -5.
        val offset = Math.floorMod(hour - utcHour, 24).let { if (it > 14) it - 24 else it }
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)))
    }

    /**
     * The cast throws if another tab is current, so callers first wait for HomeFragment.
     */
    private fun FragmentActivity.home(): View = (currentTab() as HomeFragment).requireView()

    private fun FragmentActivity.homeTexts(): List<String> = home().shownTexts()

    /**
     * A pull ends in the spinner's view animation, whose end Robolectric never delivers, so this
     * sets the spinner and calls the listener the pull would call.
     */
    private fun FragmentActivity.pullToRefresh() {
        val swipe = home().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // Setting the spinner first makes refreshUntil see a load in progress, so it waits for the
        // app to clear it before checking again.
        swipe.isRefreshing = true
        // mListener is private, so it is opened with setAccessible before it is read.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
        (listener as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** Pulls to refresh until the condition holds: a pull during a running load does not reload. */
    private fun FragmentActivity.refreshUntil(condition: () -> Boolean) {
        val swipe = home().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // Order matters: while refreshing, keep waiting; otherwise check the condition; only if it
        // fails, pull again and keep waiting.
        waitFor {
            when {
                swipe.isRefreshing -> false
                condition() -> true
                else -> pullToRefresh().let { false }
            }
        }
    }

    @Test
    fun dashboardShowsGreetingAddressStatusBalanceAndContentCardsAndRefreshes() {
        // With local hour 9 the greeting must be the morning one.
        setLocalHour(9)
        val activity = startLoggedIn()
        waitFor { activity.currentTab() is HomeFragment && "Save energy at home" in activity.homeTexts() }
        val texts = activity.homeTexts()
        assertTrue(texts.toString(), "Good morning Alex" in texts)
        assertTrue(texts.toString(), "12 Orchard Lane, Thornbury Green, Norwich, NR1 4AB" in texts)
        assertFalse(texts.toString(), "Switch\naccount" in texts)
        assertTrue(texts.toString(), "Your account is up to date" in texts)
        assertTrue(texts.toString(), "Refer a friend" in texts)
        // The balance value is the text shown straight after its label.
        assertEquals("£42.50 in debit", texts[texts.indexOf("Your current balance") + 1])

        activity.installBrowser()
        activity.home().tapText("Refer a friend")
        // The card tap starts an activity whose data is the card's page on the test server;
        // nextStartedActivity takes that intent from the shadow.
        assertEquals("${server.baseUrl}pages/refer-a-friend.html", shadowOf(activity).nextStartedActivity.dataString)

        // Renames the first content card on the server; only a reload shows it.
        server.state.cardContents[0]["name"] = "Heat your home for less"
        activity.refreshUntil { "Heat your home for less" in activity.homeTexts() }

        // The button label spans two lines, so the text holds a newline.
        activity.home().tapText("Make a\npayment")
        waitFor { activity.visibleFragment() is MakePaymentFragment }
    }

    @Test
    fun smartPayAsYouGoHomeShowsEachMeterWithItsLastTopUpAndNoBalance() {
        val activity = startLoggedIn("sam.patel@example.com")
        waitFor { activity.currentTab() is HomeFragment && "£25.00" in activity.homeTexts() }
        val texts = activity.homeTexts()
        // Exactly two amounts, in this order, and no balance figure among the texts.
        assertEquals(texts.toString(), listOf("£25.00", "£15.00"), texts.filter { it.startsWith("£") })
        assertTrue(texts.toString(), texts.any { it.startsWith("6 days ago, on ") })
        assertTrue(texts.toString(), texts.indexOf("Electricity") < texts.indexOf("Gas"))
        assertFalse(texts.toString(), "Your current balance" in texts)
        assertFalse(texts.toString(), "Your account is up to date" in texts)
    }

    @Test
    fun severalAccountsOfferSwitchAccountAndTheHomeFollowsTheChosenAccount() {
        val activity = startLoggedIn("jordan.lee@example.com")
        // This user has several accounts, so one is chosen before home shows.
        chooseAccount(activity, "10000003")
        waitFor { activity.currentTab() is HomeFragment && "7 Mill Road, Cambridge, CB1 2AD" in activity.homeTexts() }

        // The switch button appears only when there are several accounts; choosing the other
        // account must change the shown address.
        activity.home().tapText("Switch\naccount")
        chooseAccount(activity, "100000005")
        waitFor { "Unit 4, 9 Canal Wharf, Leeds, LS1 4BR" in activity.homeTexts() }
    }

    @Test
    fun greetingFollowsTheTimeOfDay() {
        // Hour 2 still counts as evening.
        setLocalHour(2)
        val activity = startLoggedIn()
        waitFor { activity.currentTab() is HomeFragment && "Good evening Alex" in activity.homeTexts() }
        // Each greeting differs from the one before, so only a reload can show it.
        for ((hour, greeting) in listOf(3 to "Good morning", 12 to "Good afternoon", 11 to "Good morning",
            18 to "Good evening", 17 to "Good afternoon")) {
            // The pairs straddle each boundary: 3 morning after 2 evening, 12 afternoon and back
            // to 11 morning, 18 evening and back to 17 afternoon.
            setLocalHour(hour)
            activity.refreshUntil { "$greeting Alex" in activity.homeTexts() }
        }
    }
}
