/*
 * Drives the help screens against the test server: the grid of help contents, a content's topic
 * list, and a subject's web page. Each test starts a logged-in app, clicks rows found by their
 * text, and uses waitFor until the next fragment's list has filled. The WebView loads nothing
 * under Robolectric, so the tests read its shadow for the last URL or data. They also call its
 * WebViewClient callbacks themselves to stand for a finished page or a failed host lookup. Server
 * state is edited between steps to check that a refresh fetches it again.
 */
package com.solmenix.cxr.help

import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.solmenix.cxr.AppTest
import com.solmenix.cxr.R
import com.solmenix.cxr.help.subject.HelpSubjectFragment
import com.solmenix.cxr.home.HomeFragment
import com.solmenix.cxr.main.openLink
import com.solmenix.cxr.main.tapTab
import com.solmenix.cxr.meterread.fragment
import com.solmenix.cxr.moremenu.MoreMenuFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class HelpTest : AppTest() {

    /**
     * Reads the text of the view with the given id in each current child, dropping children that
     * have no such TextView.
     */
    private fun RecyclerView.texts(id: Int): List<String> = rows().mapNotNull { it.findViewById<TextView>(id)?.text?.toString() }

    // What the WebView reports when the page's host cannot be reached.
    private fun mainFrame(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        // Marks the failing request as the page itself rather than one of its sub-resources.
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Paired with mainFrame, this gives onReceivedError the arguments of a failed lookup of the
     * page's host; only the error code is a WebViewClient constant, and the description is plain
     * text.
     */
    private val hostNotFound = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
    }

    @Test
    fun browseHelpFromMore() {
        val activity = startLoggedIn()
        tapTab(activity, R.string.more)
        // Elvis binds tighter than >, so a missing fragment, view or list counts as zero rows and
        // the wait keeps polling.
        waitFor { activity.fragment<MoreMenuFragment>()?.view?.findViewById<RecyclerView>(R.id.moreMenuRecyclerView)?.childCount ?: 0 > 0 }
        val menu = activity.fragment<MoreMenuFragment>()!!.requireView().findViewById<RecyclerView>(R.id.moreMenuRecyclerView)
        // first throws if no option reads "Help", which fails the test at this step.
        menu.rows().first { it.findViewById<TextView>(R.id.optionTextView).text == "Help" }.performClick()

        waitFor { activity.helpGrid()?.childCount == 5 }
        assertEquals(listOf("Meter readings", "Bills and payments", "Your account", "Moving home", "Gas emergency"), activity.helpGrid()!!.texts(R.id.textView))
        activity.helpGrid()!!.row("Meter readings").performClick()

        // Seven children but five texts in the next check: two children are not TextViews, and the
        // last of them holds the send-message button.
        waitFor { activity.helpTopics()?.childCount == 7 }
        val topics = activity.helpTopics()!!
        assertEquals(
            listOf("FAQs", "How do I read my meter?", "Why was my reading estimated?", "Related FAQs", "What is a smart meter?"),
            topics.rows().mapNotNull { (it as? TextView)?.text?.toString() }
        )
        assertTrue(topics.rows().last().findViewById<View>(R.id.sendMessageButton).isShown)
        topics.row("How do I read my meter?").performClick()

        waitFor { activity.fragment<HelpSubjectFragment>() != null }
        val subject = activity.fragment<HelpSubjectFragment>()!!.requireView()
        val page = subject.findViewById<WebView>(R.id.helpSubjectWebView)
        // Robolectric never fetches the page; the shadow only records the URL passed to the
        // WebView, which is the server base plus the page path.
        assertEquals(server.baseUrl + "pages/how-to-read-your-meter.html", shadowOf(page).lastLoadedUrl)
        // The spinner stays up until the client is told the page finished.
        assertEquals(View.VISIBLE, subject.findViewById<View>(R.id.helpSubjectloadingSpinner).visibility)
        // The finish callback is called by hand with the recorded URL; after it the page must
        // become visible and the spinner gone.
        shadowOf(page).webViewClient.onPageFinished(page, shadowOf(page).lastLoadedUrl)
        waitFor { page.visibility == View.VISIBLE && subject.findViewById<View>(R.id.helpSubjectloadingSpinner).visibility == View.GONE }
    }

    @Test
    fun helpFromTheGreetingShowsTheCachedPageOffline() {
        val activity = startLoggedIn()
        waitFor { activity.fragment<HomeFragment>()?.view?.findViewById<View>(R.id.greetingHelpButton) != null }
        // The server stops only after home is up, so from here on the help grid, topics and page
        // must come from what the app already holds.
        server.stop()
        activity.fragment<HomeFragment>()!!.requireView().findViewById<View>(R.id.greetingHelpButton).performClick()
        waitFor { activity.helpGrid()?.childCount == 5 }
        activity.helpGrid()!!.row("Bills and payments").performClick()
        waitFor { activity.helpTopics()?.childCount ?: 0 > 3 }
        activity.helpTopics()!!.row("What is a standing charge?").performClick()

        waitFor { activity.fragment<HelpSubjectFragment>() != null }
        val page = activity.fragment<HelpSubjectFragment>()!!.requireView().findViewById<WebView>(R.id.helpSubjectWebView)
        // After a main-frame host-lookup failure the client loads the page text through loadData,
        // which the shadow records as lastLoadData.
        shadowOf(page).webViewClient.onReceivedError(page, mainFrame(shadowOf(page).lastLoadedUrl), hostNotFound)
        assertTrue(shadowOf(page).lastLoadData.data.contains("A standing charge is a fixed daily amount"))
    }

    @Test
    fun pullToRefreshReloadsHelpFromTheServer() {
        val activity = startLoggedIn()
        activity.openLink("exampleenergy://help")
        waitFor { activity.helpGrid()?.childCount == 5 }
        // Renames the second help content on the server only; the grid keeps the old name until
        // help is fetched again.
        server.state.helpContents[1]["name"] = "Billing"
        val swipe = activity.fragment<HelpFragment>()!!.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // The refresh listener is private in SwipeRefreshLayout, so it is read by reflection and
        // called as a pull would call it.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe, "mListener").onRefresh()
        waitFor { activity.helpGrid()!!.texts(R.id.textView).contains("Billing") }
        // Waits for the spinner to stop only after the new name shows, so the check covers the end
        // of that same reload.
        waitFor { !swipe.isRefreshing }
    }

    @Test
    fun emergencyHelpHasNoSendMessageBar() {
        val activity = startLoggedIn()
        openHelpContent(activity, "Gas emergency")
        // openHelpContent only waits for more than one child, so this waits for the full three.
        waitFor { activity.helpTopics()!!.childCount == 3 }
        assertTrue(activity.helpTopics()!!.rows().none { it.findViewById<View>(R.id.sendMessageButton) != null })
        assertEquals("What to do if you smell gas", (activity.helpTopics()!!.rows().last() as TextView).text)
    }
}
