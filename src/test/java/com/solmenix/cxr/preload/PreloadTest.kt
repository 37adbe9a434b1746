/*
 * Signs in to account 200001 and checks what the post-login load does after the server's account
 * data is changed: it shows a failure screen with retry, or a problem screen that logs out.
 */
package com.solmenix.cxr.preload

import android.widget.TextView
import com.solmenix.cxr.AppTest
import com.solmenix.cxr.R
import com.solmenix.cxr.initial.InitialActivity
import com.solmenix.cxr.login.registration.AccountProblemFragment
import com.solmenix.cxr.login.submitLogIn
import com.solmenix.cxr.login.userPreferences
import com.solmenix.cxr.main.MainFragment
import com.solmenix.cxr.presentation.taskfailure.TaskFailureFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class PreloadTest : AppTest() {
    /**
     * A getter, so each read returns the server's current account map and the changes below reach
     * the next load.
     */
    private val account get() = server.state.account("200001")!!.account

    @Test
    fun aFailedLoadShowsTaskFailureAndTryAgainLoadsAgain() {
        // With a null balance the load ends on the task failure screen. The 60-second waits leave
        // room for the whole load to run.
        account["balance"] = null
        val activity = submitLogIn()
        waitFor(60_000) { activity.visibleFragment() is TaskFailureFragment }
        assertEquals(activity.getString(R.string.generic_error_title), activity.screenView<TextView>(R.id.titleTextView).text.toString())

        // Restoring a number before Try again lets the second load reach the main screen and store
        // the account id.
        account["balance"] = 42.5
        activity.tap(R.id.tryAgainButton)
        waitFor(60_000) { activity.visibleFragment() is MainFragment }
        assertEquals("200001", userPreferences().accountId)
    }

    @Test
    fun withoutActiveAccountsTheProblemScreenLogsOut() {
        account["isCancelled"] = true
        val activity = submitLogIn()
        waitFor(60_000) { activity.visibleFragment() is AccountProblemFragment }
        assertEquals(activity.getString(R.string.no_active_account_title), activity.screenView<TextView>(R.id.accountProblemTitle).text.toString())

        // The button clears the access tokens and starts InitialActivity from the application,
        // restarting the app.
        activity.tap(R.id.accountProblemButton)
        assertFalse(userPreferences().hasAccessTokens())
        val restart = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(InitialActivity::class.java.name, restart.component?.className)
    }
}
