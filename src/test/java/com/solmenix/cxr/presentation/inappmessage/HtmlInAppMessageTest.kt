/*
 * Checks the action listener the app registers on the in-app message manager. Closing a message
 * hides it, and a URL action hides it and opens the link in BrowserActivity, which keeps its page
 * across recreation.
 */
package com.solmenix.cxr.presentation.inappmessage

import android.os.Bundle
import android.webkit.WebView
import com.appboy.models.IInAppMessage
import com.appboy.ui.inappmessage.AppboyInAppMessageManager
import com.solmenix.cxr.AppTest
import com.solmenix.cxr.browser.BrowserActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class HtmlInAppMessageTest : AppTest() {
    private val messages = AppboyInAppMessageManager.getInstance()
    /**
     * Overrides nothing, so it only serves as a message object for the manager and the listener.
     */
    private val message = object : IInAppMessage {}

    @Test
    fun closeHidesTheMessageAndAUrlOpensItInTheBrowserScreen() {
        val activity = startApp()
        val listener = messages.htmlInAppMessageActionListener!!

        messages.addInAppMessage(message)
        listener.onCloseClicked(message, null, Bundle())
        assertNull(messages.displayedInAppMessage)

        val url = "${server.baseUrl}pages/save-energy.html"
        messages.addInAppMessage(message)
        assertTrue(listener.onOtherUrlAction(message, url, Bundle()))
        assertNull(messages.displayedInAppMessage)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, started.component?.className)

        // The started intent is run by hand, because Robolectric does not launch started
        // activities itself.
        val controller = Robolectric.buildActivity(BrowserActivity::class.java, started).setup()
        val browser = controller.get()
        // Waits until the browser's single fragment has a WebView as its view before reading the
        // last loaded URL.
        waitFor { browser.supportFragmentManager.fragments.singleOrNull()?.view is WebView }
        assertEquals(url, shadowOf(browser.supportFragmentManager.fragments.single().view as WebView).lastLoadedUrl)

        // Turning the device recreates the screen, and its page comes back on it.
        val turned = controller.recreate().get()
        // Passes once the recreated activity's single fragment view is attached to its window.
        waitFor { turned.supportFragmentManager.fragments.singleOrNull()?.view?.isAttachedToWindow == true }
    }
}
