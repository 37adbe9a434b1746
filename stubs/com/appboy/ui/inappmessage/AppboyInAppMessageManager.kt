// Stand-in for the Braze (Appboy) Android SDK, which no registry serves: only the members this app calls.
package com.appboy.ui.inappmessage

import com.appboy.ui.inappmessage.listeners.IHtmlInAppMessageActionListener

/**
 * Never displays a message; it only keeps the HTML action listener it is given.
 */
class AppboyInAppMessageManager private constructor() {
    var htmlInAppMessageActionListener: IHtmlInAppMessageActionListener? = null
        private set

    fun setCustomHtmlInAppMessageActionListener(listener: IHtmlInAppMessageActionListener?) {
        htmlInAppMessageActionListener = listener
    }

    fun hideCurrentlyDisplayingInAppMessage(dismissed: Boolean) {
    }

    companion object {
        private val instance = AppboyInAppMessageManager()

        @JvmStatic
        fun getInstance(): AppboyInAppMessageManager = instance
    }
}
