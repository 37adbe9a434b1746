/*
 * Sends analytics to the Amplitude SDK through its shared instance, which start must initialize
 * before the other calls use it.
 */
package com.solmenix.cxr.business.analytics

import android.app.Activity
import android.app.Application
import com.amplitude.api.Amplitude
import org.json.JSONObject

class AmplitudeAnalytics : AnalyticsPlatform() {

    override fun start(application: Application) {
        Amplitude
            .getInstance()
            .initialize(application, "YOUR_AMPLITUDE_API_KEY")
            .enableForegroundTracking(application)
    }

    override fun setCustomerId(customerId: String?) {
        Amplitude.getInstance().userId = customerId
        if (customerId == null) {
            // A null customer id also gets a new device id, so a later session is not tied to the
            // previous user's device id.
            Amplitude.getInstance().regenerateDeviceId()
        }
    }

    override fun trackScreen(screen: Screen, activity: Activity?) {
        // Screens go out as plain events named "screenname: " plus the screen value, for example
        // "screenname: home".
        Amplitude.getInstance().logEvent("screenname: ${screen.value}")
    }

    override fun trackEvent(event: String, params: Map<String, Any>) {
        Amplitude.getInstance().logEvent(event, getJsonProperties(params))
    }

    private fun getJsonProperties(params: Map<String, Any>): JSONObject? {
        // If building the JSONObject throws an Error, the event is still logged, with null
        // properties.
        return try {
            JSONObject(params)
        } catch (error: Error) {
            null
        }
    }

}
