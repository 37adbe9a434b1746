/*
 * App-facing analytics contract; setCustomerId comes from ExternalClient, while events are typed
 * AEvent objects with an optional error.
 */
package com.solmenix.cxr.business.analytics

import android.app.Activity
import com.solmenix.cxr.business.client.ExternalClient
import com.solmenix.cxr.network.model.SolmenixError

interface AppAnalytics : ExternalClient {

    fun trackScreen(screen: Screen, activity: Activity?)
    fun trackEvent(event: AEvent, error: SolmenixError? = null)

}
