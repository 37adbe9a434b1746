/*
 * Tests two network paths after login. When the server stops answering, a no-connection banner
 * appears, and it goes once retry reaches a server restarted on the same port. When access tokens
 * expire, they are renewed and the request is replayed without sending the user back to landing.
 */
package com.solmenix.cxr.network

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.children
import com.solmenix.cxr.AppTest
import com.solmenix.cxr.R
import com.solmenix.cxr.initial.InitialActivity
import com.solmenix.cxr.login.landing.LandingFragment
import com.solmenix.cxr.main.tapTab
import com.solmenix.cxr.views.NoConnectionView
import java.net.URI
import org.junit.Assert.assertFalse
import org.junit.Test
import standin.backend.StandInServer

class ConnectionTest : AppTest() {

    /**
     * Returns null when no banner is a child of the coordinator layout, which the waits read as
     * the hidden state.
     */
    private fun InitialActivity.noConnectionView() =
        findViewById<CoordinatorLayout>(R.id.overall_container).children.filterIsInstance<NoConnectionView>().firstOrNull()

    @Test
    fun noConnectionBannerShowsWhenTheServerIsDownAndGoesAfterRetry() {
        val activity = startLoggedIn()
        // The port is kept before stopping so the new server listens where the app already points.
        val port = URI(server.baseUrl).port
        server.stop()

        tapTab(activity, R.string.bills)
        waitFor { activity.noConnectionView() != null }

        val restarted = StandInServer(port)
        restarted.start()
        try {
            activity.noConnectionView()!!.findViewById<android.view.View>(R.id.retryButton).performClick()
            waitFor { activity.noConnectionView() == null }
        } finally {
            // The new server is stopped even if the wait fails.
            restarted.stop()
        }
    }

    @Test
    fun anExpiredAccessTokenIsRefreshedSilentlyAndTheRequestReplayed() {
        val activity = startLoggedIn()
        // The session count is taken after login, so any new session can only come from a refresh;
        // the second wait then needs that session to have served a request, which shows that the
        // bills call was replayed.
        val sessionsAfterLogin = server.state.sessions.size
        server.state.expireAccessTokens()

        tapTab(activity, R.string.bills)
        waitFor { server.state.sessions.size > sessionsAfterLogin }
        waitFor { server.state.sessions.last().requests > 0 }

        // No forced logout: the app stays past Landing.
        assertFalse(activity.visibleFragment() is LandingFragment)
    }
}
