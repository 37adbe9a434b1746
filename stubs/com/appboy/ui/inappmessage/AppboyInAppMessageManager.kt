// Stand-in for the Braze (Appboy) Android SDK, which no registry serves: only the members this app calls.
package com.appboy.ui.inappmessage

import com.appboy.models.IInAppMessage
import com.appboy.ui.inappmessage.listeners.IHtmlInAppMessageActionListener

/**
 * Keeps the HTML action listener it is given. An added message counts as displayed at once, until
 * it is hidden; nothing is drawn.
 */
class AppboyInAppMessageManager private constructor() {
    var htmlInAppMessageActionListener: IHtmlInAppMessageActionListener? = null
        private set

    var displayedInAppMessage: IInAppMessage? = null
        private set

    fun setCustomHtmlInAppMessageActionListener(listener: IHtmlInAppMessageActionListener?) {
        htmlInAppMessageActionListener = listener
    }

    fun addInAppMessage(inAppMessage: IInAppMessage) {
        displayedInAppMessage = inAppMessage
    }

    fun hideCurrentlyDisplayingInAppMessage(dismissed: Boolean) {
        displayedInAppMessage = null
    }

    companion object {
        private val instance = AppboyInAppMessageManager()

        @JvmStatic
        fun getInstance(): AppboyInAppMessageManager = instance
    }
}
