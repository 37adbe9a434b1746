/*
 * Fans each analytics call out to four backends in list order: debug log, Firebase, Amplitude and
 * Crashlytics. Typed events are turned into a name and a parameter map before they are forwarded.
 */
package com.solmenix.cxr.business.analytics

import android.app.Activity
import android.app.Application
import com.solmenix.cxr.network.model.SolmenixError
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

class StandardAppAnalytics(application: Application): AppAnalytics {

    /**
     * FirebaseAnalytics reads SolmenixApplication.instance while this list is built, so the
     * application instance must exist first.
     */
    private val platforms: ArrayList<AnalyticsPlatform> = arrayListOf(
        DebugAnalytics(),
        FirebaseAnalytics(),
        AmplitudeAnalytics(),
        CrashlyticsExt()
    )

    init {
        platforms.forEach { it.start(application) }
    }
    override fun setCustomerId(customerId: String?) {
        platforms.forEach { it.setCustomerId(customerId) }
    }

    override fun trackScreen(screen: Screen, activity: Activity?) {
        platforms.forEach { it.trackScreen(screen, activity) }
    }

    override fun trackEvent(event: AEvent, error: SolmenixError?) {
        // Moshi turns the event into a JSON value; when that value is a map, every key except
        // "name" becomes a parameter, so an event named "login" with success=true yields
        // {success=true}. A non-map result tracks nothing.
        Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(Any::class.java)
            .toJsonValue(event)?.let {
                (it as? Map<String, Any>)?.filterNot { (key, _) ->
                    key == "name"
                }?.let { trackEvent(event.name, it, error) }
            }
    }

    private fun trackEvent(event: String, parameters: Map<String, Any>, error: SolmenixError? = null) {
        var params = parameters
        error?.let {
            params = params.withErrorParams(error)
        }
        platforms.forEach { it.trackEvent(event, params) }
    }

    private fun Map<String, Any>.withErrorParams(error: SolmenixError): Map<String, Any> {
        // Map plus lets these keys replace any event fields with the same names; a null message or
        // status becomes "" and a null code becomes 0.
        return this + mapOf(
            "error" to error.message.orEmpty(),
            "errorCode" to (error.code ?: 0),
            "errorStatus" to error.status.orEmpty(),
        )
    }

}
