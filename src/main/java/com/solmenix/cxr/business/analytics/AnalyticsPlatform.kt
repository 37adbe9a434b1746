/*
 * Contract each analytics backend implements; StandardAppAnalytics calls start once, then forwards
 * every other call to each backend.
 */
package com.solmenix.cxr.business.analytics

import android.app.Activity
import android.app.Application

abstract class AnalyticsPlatform {

    abstract fun start(application: Application)
    abstract fun trackScreen(screen: Screen, activity: Activity?)
    abstract fun trackEvent(event: String, params: Map<String, Any>)
    abstract fun setCustomerId(customerId: String?)

}
