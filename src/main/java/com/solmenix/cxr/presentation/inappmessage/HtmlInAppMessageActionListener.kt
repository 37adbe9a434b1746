package com.solmenix.cxr.presentation.inappmessage

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.appboy.models.IInAppMessage
import com.appboy.ui.inappmessage.AppboyInAppMessageManager
import com.appboy.ui.inappmessage.listeners.IHtmlInAppMessageActionListener
import com.solmenix.cxr.browser.BrowserActivity

/**
 * Listen for close and URL requests from [AppboyInAppMessageManager].
 *
 * @param mContext The context used for opening an intent to handle URLs.
 */
class HtmlInAppMessageActionListener(private val mContext: Context) :
    IHtmlInAppMessageActionListener {


    /**
     * If the close button is clicked, the `InAppMessage` will be hidden.
     */
    override fun onCloseClicked(inAppMessage: IInAppMessage?, url: String?, queryBundle: Bundle?) {
        AppboyInAppMessageManager.getInstance().hideCurrentlyDisplayingInAppMessage(false)
    }

    /**
     * If a non-deep link URL action is triggered, the `InAppMessage` will be hidden and
     * an intent will be opened to handle the URL.
     */
    override fun onOtherUrlAction(
        inAppMessage: IInAppMessage?,
        url: String?,
        queryBundle: Bundle?
    ): Boolean {
        // Hidden whether or not the URL can be opened below.
        AppboyInAppMessageManager.getInstance().hideCurrentlyDisplayingInAppMessage(false)
        // Only an Activity context starts BrowserActivity; with any other context the URL is
        // silently not opened.
        if (mContext is Activity) {
            val intent = Intent(mContext, BrowserActivity::class.java)
            intent.putExtra("url", url)
            mContext.startActivity(intent)
        }
        // true marks the action handled even when nothing was started, so the manager's own URL
        // handling does not run.
        return true
    }

    /**
     * We ignore newsfeed click events entirely.
     */
    override fun onNewsfeedClicked(
        inAppMessage: IInAppMessage?,
        url: String?,
        queryBundle: Bundle?
    ): Boolean {
        // false leaves the click to the manager's default handling.
        return false
    }

    /**
     * We ignore custom intent events entirely.
     */
    override fun onCustomEventFired(
        inAppMessage: IInAppMessage?,
        url: String?,
        queryBundle: Bundle?
    ): Boolean {
        return false
    }
}
