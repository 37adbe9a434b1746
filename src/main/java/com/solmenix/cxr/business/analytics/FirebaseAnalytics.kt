/*
 * Backend for Firebase Analytics that sets the current screen, logs events with parameters turned
 * into a Bundle and sets the user id.
 */
package com.solmenix.cxr.business.analytics

import android.app.Activity
import android.app.Application
import com.solmenix.cxr.SolmenixApplication
import com.solmenix.cxr.utils.toBundle

class FirebaseAnalytics: AnalyticsPlatform() {

    /**
     * Read from SolmenixApplication.instance at construction, so that instance must already
     * exist.
     */
    private val firebase = com.google.firebase.analytics.FirebaseAnalytics.getInstance(SolmenixApplication.instance)

    override fun start(application: Application) {}

    override fun trackScreen(screen: Screen, activity: Activity?) {
        // With no activity, the screen is not recorded at all.
        activity?.let {
            firebase.setCurrentScreen(activity, screen.value, activity.javaClass.simpleName)
        }
    }

    override fun trackEvent(event: String, params: Map<String, Any>) {
        // toBundle turns the parameter map into the Bundle that logEvent takes.
        firebase.logEvent(event, params.toBundle())
    }

    override fun setCustomerId(customerId: String?) {
        firebase.setUserId(customerId)
    }

}
