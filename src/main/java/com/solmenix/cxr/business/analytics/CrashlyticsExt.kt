/*
 * Backend for Firebase Crashlytics that only passes on the user id; start, screen and event calls
 * do nothing here.
 */
package com.solmenix.cxr.business.analytics

import android.app.Activity
import android.app.Application
import com.google.firebase.crashlytics.FirebaseCrashlytics

class CrashlyticsExt : AnalyticsPlatform() {

    override fun start(application: Application) {}

    //Crashlytics doesn't use this
    override fun trackScreen(screen: Screen, activity: Activity?) {}

    //Crashlytics doesn't use this
    override fun trackEvent(event: String, params: Map<String, Any>) {}

    override fun setCustomerId(customerId: String?) {
        // A null id is skipped, so no setUserId call is made when the customer id is cleared.
        customerId?.let { FirebaseCrashlytics.getInstance().setUserId(it) }
    }

}
