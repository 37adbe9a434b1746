/*
 * Checks what the More menu lists and where each row leads. In-app rows open their fragment, the
 * two info rows hand a view intent to a browser, and log out raises the app's dialog. A second
 * test shows that a pay-as-you-go login drops the direct debit row. The 2000dp-high screen
 * qualifier gives the list room to show all seven rows at once.
 */
package com.solmenix.cxr.moremenu

import android.content.Intent
import androidx.fragment.app.Fragment
import com.solmenix.cxr.AppTest
import com.solmenix.cxr.help.HelpFragment
import com.solmenix.cxr.main.currentTab
import com.solmenix.cxr.main.moreMenu
import com.solmenix.cxr.main.openMore
import com.solmenix.cxr.main.shownTexts
import com.solmenix.cxr.main.tapText
import com.solmenix.cxr.settings.main.SettingsFragment
import com.solmenix.cxr.spreadtheword.SpreadTheWordFragment
import com.solmenix.cxr.utils.SolmenixDialog
import com.solmenix.cxr.yourprofile.main.YourProfileFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(qualifiers = "h2000dp")
class MoreMenuTest : AppTest() {

    @Test
    fun eachMoreItemReachesItsScreen() {
        val activity = startLoggedIn()
        val more = openMore(activity)
        // Both the order and the contents of the rows are asserted.
        assertEquals(
            listOf("Spread the word", "About Direct Debit", "About smart meters", "Help", "Your profile", "Legal stuff", "Log out"),
            more.shownTexts()
        )

        // Each pair maps a row label to a check on the visible fragment.
        val screens = listOf<Pair<String, (Fragment?) -> Boolean>>(
            "Spread the word" to { it is SpreadTheWordFragment },
            "Help" to { it is HelpFragment },
            "Your profile" to { it is YourProfileFragment },
            "Legal stuff" to { it is SettingsFragment }
        )
        for ((item, reached) in screens) {
            activity.moreMenu().tapText(item)
            waitFor { reached(activity.visibleFragment()) }
            // Back must return to the More tab before the next pass, so each tap lands on the menu
            // again.
            activity.onBackPressed()
            waitFor { activity.currentTab() is MoreMenuFragment }
        }

        for ((item, page) in listOf(
            "About Direct Debit" to "https://www.energy-supplier.example/customer-service/pay-your-bill/set-up-a-direct-debit",
            "About smart meters" to "https://www.energy-supplier.example/customer-service/smart-meters"
        )) {
            activity.moreMenu().tapText(item)
            // These rows change no fragment; the shadow activity records the started intent, whose
            // action and URL are checked.
            val browser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, browser.action)
            assertEquals(page, browser.dataString)
        }

        activity.moreMenu().tapText("Log out")
        // Here log out only has to show the dialog, which is found by its tag and left
        // unconfirmed.
        waitFor { (activity.supportFragmentManager.findFragmentByTag(SolmenixDialog.tag) as? SolmenixDialog)?.dialog?.isShowing == true }
    }

    @Test
    fun payAsYouGoMenuLeavesOutDirectDebit() {
        val activity = startLoggedIn("sam.patel@example.com")
        val more = openMore(activity)
        // The test waits for the row to drop out instead of asserting once, so it may vanish after
        // the menu first shows; the list text becomes the failure message if smart meters is
        // missing.
        waitFor { "About Direct Debit" !in more.shownTexts() }
        assertTrue(more.shownTexts().toString(), "About smart meters" in more.shownTexts())
    }
}
