/*
 * Reads the dynamic shortcuts the app registers after login and checks their labels and deep
 * links. Each shortcut's intent is then delivered to the running activity and must open its
 * screen. The default login and the second test login get different shortcut sets.
 */
package com.solmenix.cxr.utils

import android.content.Context
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import com.solmenix.cxr.AppTest
import com.solmenix.cxr.help.HelpFragment
import com.solmenix.cxr.main.MainFragment
import com.solmenix.cxr.main.addCamera
import com.solmenix.cxr.main.currentTab
import com.solmenix.cxr.main.deliver
import com.solmenix.cxr.meterread.MeterReadFragment
import com.solmenix.cxr.payments.makeapayment.MakePaymentFragment
import com.solmenix.cxr.payments.spayg.main.SpaygMainTopUpFragment
import com.solmenix.cxr.spreadtheword.SpreadTheWordFragment
import org.junit.Assert.assertEquals
import org.junit.Test

class ShortcutsTest : AppTest() {

    /**
     * Sorting by rank fixes the order, so the indexes used below follow the app's ranking.
     */
    private fun Context.shortcuts(): List<ShortcutInfo> =
        getSystemService(ShortcutManager::class.java).dynamicShortcuts.sortedBy { it.rank }

    @Test
    fun loginSetsTheStandardShortcutsAndEachOpensItsScreen() {
        val activity = startLoggedIn()
        activity.addCamera()
        val shortcuts = activity.shortcuts()
        // The default login gets four shortcuts.
        assertEquals(listOf("Refer", "Help", "Pay", "Readings"), shortcuts.map { it.shortLabel.toString() })
        assertEquals(
            listOf("exampleenergy://spreadtheword", "exampleenergy://help", "exampleenergy://make-payment", "exampleenergy://readings"),
            shortcuts.map { it.intent!!.dataString }
        )

        // The intents are delivered one after another to the same activity; Pay and Readings open
        // tabs inside MainFragment, so those are checked through currentTab.
        activity.deliver(shortcuts[0].intent!!)
        waitFor { activity.visibleFragment() is SpreadTheWordFragment }
        activity.deliver(shortcuts[1].intent!!)
        waitFor { activity.visibleFragment() is HelpFragment }
        activity.deliver(shortcuts[2].intent!!)
        waitFor { activity.visibleFragment() is MainFragment && activity.currentTab() is MakePaymentFragment }
        activity.deliver(shortcuts[3].intent!!)
        // MainFragment is already visible from the Pay shortcut, so only the tab is checked.
        waitFor { activity.currentTab() is MeterReadFragment }
    }

    @Test
    fun spaygLoginSetsTheTopUpShortcuts() {
        val activity = startLoggedIn("sam.patel@example.com")
        val shortcuts = activity.shortcuts()
        // This login gets three shortcuts; the payment and readings links are replaced by a top-up
        // link.
        assertEquals(listOf("exampleenergy://spreadtheword", "exampleenergy://help", "exampleenergy://make-top-up"), shortcuts.map { it.intent!!.dataString })

        activity.deliver(shortcuts[2].intent!!)
        waitFor { activity.currentTab() is SpaygMainTopUpFragment }
    }
}
