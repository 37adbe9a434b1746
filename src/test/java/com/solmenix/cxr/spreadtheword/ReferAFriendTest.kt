/*
 * Checks the Spread the word screen reached from the More menu. After loading, it shows the
 * referral link and the server's code text. Its terms row opens a page and its share row starts a
 * chooser. With the server down, the screen shows a retry panel instead, and Try again loads the
 * content once a server answers on the same port.
 */
package com.solmenix.cxr.spreadtheword

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.solmenix.cxr.AppTest
import com.solmenix.cxr.R
import com.solmenix.cxr.main.installBrowser
import com.solmenix.cxr.main.moreMenu
import com.solmenix.cxr.main.openMore
import com.solmenix.cxr.main.tapText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.backend.StandInServer
import java.net.URI

/**
 * Robolectric runs this on a screen 2000dp tall, so more of the screen is laid out at once.
 */
@Config(qualifiers = "h2000dp")
class ReferAFriendTest : AppTest() {

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as not shown.
     */
    private fun View.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun referAFriendShowsTheLinkAndOpensTermsAndShares() {
        val activity = startLoggedIn()
        activity.installBrowser()
        openMore(activity).tapText("Spread the word")
        // The fragment appears before its content loads, so the wait also needs the content panel
        // to be visible.
        waitFor { activity.visibleFragment() is SpreadTheWordFragment && activity.visibleFragment()!!.requireView().shows(R.id.spreadTheWordContent) }
        val screen = activity.visibleFragment()!!.requireView()
        // The base URL is joined with no added slash, so it must already end in one for this link
        // to match.
        val link = "${server.baseUrl}refer/code=ALEXM250"
        assertEquals(link, screen.findViewById<TextView>(R.id.spreadTheWordLink).text.toString())
        // The code info text is whatever the server's refer config holds under "text".
        assertEquals(server.state.referAFriendConfig["text"], screen.findViewById<TextView>(R.id.spreadTheWordCodeInfo).text.toString())
        // The affiliate image loads after the texts, so the test waits for its drawable.
        waitFor { screen.findViewById<ImageView>(R.id.affiliateImage).drawable != null }

        screen.findViewById<View>(R.id.termsAndConditions).performClick()
        assertEquals("${server.baseUrl}pages/refer-a-friend-terms.html", shadowOf(activity).nextStartedActivity.dataString)

        screen.findViewById<View>(R.id.shareLinkLayout).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual share intent in EXTRA_INTENT.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared text is the link with tracking query parameters appended.
        assertEquals("$link?utm_source=eco_app&utm_medium=raf&utm_campaign=credit_raf", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun networkErrorShowsTheRetryPanelAndTryAgainLoads() {
        val activity = startLoggedIn()
        val more = openMore(activity)
        // The port is read before stopping, so a new server can answer at the address the app
        // already calls.
        val port = URI(server.baseUrl).port
        server.stop()
        more.tapText("Spread the word")
        waitFor { activity.visibleFragment() is SpreadTheWordFragment && activity.visibleFragment()!!.requireView().shows(R.id.connectionError) }
        val screen = activity.visibleFragment()!!.requireView()
        assertEquals("Unable to connect", screen.findViewById<TextView>(R.id.connectionErrorTitleTextView).text.toString())
        // The content panel is GONE while the error panel shows.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.spreadTheWordContent).visibility)

        val restarted = StandInServer(port).also { it.start() }
        // finally stops the restarted server even when the wait fails.
        try {
            screen.findViewById<View>(R.id.connectionErrorTryAgainButton).performClick()
            // Try again must reload: content shown and error panel hidden together.
            waitFor { screen.shows(R.id.spreadTheWordContent) && !screen.shows(R.id.connectionError) }
        } finally {
            restarted.stop()
        }
    }
}
