/*
 * Checks the account chooser that follows a login with several accounts. One account's toDate is
 * first set 500 days back. The test then reads the chooser's rows in order, taps the closed
 * account to show that nothing is stored, and taps a live one, after which the chooser closes and
 * that account's id is the active one in user preferences.
 */
package com.solmenix.cxr.accounts

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.AppTest
import com.solmenix.cxr.R
import com.solmenix.cxr.login.rows
import com.solmenix.cxr.login.submitLogIn
import com.solmenix.cxr.login.userPreferences
import com.solmenix.cxr.main.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.backend.Dates
import java.time.Duration
import java.time.Instant

class AccountSelectionTest : AppTest() {

    @Test
    fun withSeveralLiveAccountsTheTappedOneBecomesActive() {
        // Closed more than 13 months ago: listed last and not pickable.
        server.state.account("200004")!!.account["toDate"] = Dates.format(Instant.now().minus(Duration.ofDays(500)))
        val activity = submitLogIn("jordan.lee@example.com")
        val fragments = activity.supportFragmentManager
        // The chooser shows over MainFragment, so the wait needs both: MainFragment resumed and
        // the chooser's tag present.
        waitFor(60_000) { fragments.findFragmentByTag(MainFragment.tag)?.isResumed == true && fragments.findFragmentByTag(AccountSelectionFragment.Tag) != null }
        val selection = fragments.findFragmentByTag(AccountSelectionFragment.Tag) as AccountSelectionFragment
        val list = selection.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { list.adapter?.itemCount == 4 }

        val rows = list.rows()
        fun number(row: Int) = rows[row].findViewById<TextView>(R.id.accountNumberTextView)?.text?.toString()
        // The third row has no account number text and reads as null; it sits between the live
        // accounts and the closed one, 10000004, listed last.
        assertEquals(listOf("10000003", "100000005", null, "10000004"), rows.indices.map(::number))

        // Tapping the closed account must leave the chooser open with no account stored.
        rows[3].performClick()
        waitFor { true }
        assertTrue(selection.isAdded)
        assertNull(userPreferences().accountId)

        rows[1].performClick()
        waitFor { !selection.isAdded }
        assertEquals("200005", userPreferences().accountId)
    }
}
