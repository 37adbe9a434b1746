/*
 * Drives the More tab's log out row through its confirmation dialog and checks that the session is
 * gone. The stored access tokens and customer id must be cleared, and the app must launch a new
 * start activity that ends on the landing screen. Each step waits on the UI state the next one
 * needs, so the order of taps matters.
 */
package com.solmenix.cxr.moremenu

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.AppTest
import com.solmenix.cxr.R
import com.solmenix.cxr.initial.InitialActivity
import com.solmenix.cxr.login.landing.LandingFragment
import com.solmenix.cxr.login.rows
import com.solmenix.cxr.login.shownDialog
import com.solmenix.cxr.login.tapPrimary
import com.solmenix.cxr.login.titleText
import com.solmenix.cxr.login.userPreferences
import com.solmenix.cxr.main.tapTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class LogoutTest : AppTest() {

    @Test
    fun logOutFromMoreClearsTheLoginAndRestartsAtLanding() {
        val activity = startLoggedIn()
        tapTab(activity, R.string.more)
        // The menu list fills asynchronously, so rows are searched only once an adapter is
        // attached; single fails if no row or more than one row carries the log out text.
        waitFor { activity.findViewById<RecyclerView>(R.id.moreMenuRecyclerView)?.adapter != null }

        activity.findViewById<RecyclerView>(R.id.moreMenuRecyclerView).rows()
            .single { it.findViewById<TextView>(R.id.optionTextView).text == activity.getString(R.string.log_out) }
            .performClick()
        waitFor { activity.shownDialog() != null }
        assertEquals(activity.getString(R.string.logout_title), activity.shownDialog()!!.titleText)
        activity.shownDialog()!!.tapPrimary()

        // These checks run right after the dialog's primary button, so the stored login must
        // already be cleared by then.
        assertFalse(userPreferences().hasAccessTokens())
        assertNull(userPreferences().customerId)
        // Logout restarts by starting an activity rather than changing this one, so the intent
        // recorded by the shadow application is replayed into a freshly built InitialActivity to
        // see where it leads.
        val restart = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val restarted = Robolectric.buildActivity(InitialActivity::class.java, restart).setup().get()
        waitFor { restarted.visibleFragment() is LandingFragment }
    }
}
