// Stand-in for the Braze (Appboy) Android SDK, which no registry serves: only the members this app calls.
package com.appboy.ui.inappmessage.listeners

import android.os.Bundle
import com.appboy.models.IInAppMessage

interface IHtmlInAppMessageActionListener {
    fun onCloseClicked(inAppMessage: IInAppMessage?, url: String?, queryBundle: Bundle?)
    fun onNewsfeedClicked(inAppMessage: IInAppMessage?, url: String?, queryBundle: Bundle?): Boolean
    fun onCustomEventFired(inAppMessage: IInAppMessage?, url: String?, queryBundle: Bundle?): Boolean
    fun onOtherUrlAction(inAppMessage: IInAppMessage?, url: String?, queryBundle: Bundle?): Boolean
}
