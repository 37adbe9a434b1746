/*
 * Backend that only writes each call to the Timber debug log with a "DebugAnalytics: " prefix, so
 * screens, events and user ids can be checked while debugging.
 */
package com.solmenix.cxr.business.analytics

import android.app.Activity
import android.app.Application
import timber.log.Timber

class DebugAnalytics : AnalyticsPlatform() {

    override fun start(application: Application) {
        logMessage("Started")
    }

    override fun trackScreen(screen: Screen, activity: Activity?) {
        // With a null activity the safe calls print "null" instead of a class name.
        logMessage("Screen Tracked = ${screen.value} | From activity = ${activity?.javaClass?.simpleName}")
    }

    override fun trackEvent(event: String, params: Map<String, Any>) {
        // The parameter map prints through its toString, for example {success=true}.
        logMessage("Event Tracked = $event | with parameters = $params")
    }

    override fun setCustomerId(customerId: String?) {
        logMessage("UserId set = $customerId")
    }

    private fun logMessage(message: String) {
        Timber.d("DebugAnalytics: $message")
    }

}
