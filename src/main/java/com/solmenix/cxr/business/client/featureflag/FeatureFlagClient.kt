/*
 * Declares a feature-flag source that hands out observable flag values and reports readiness
 * through callbacks.
 */
package com.solmenix.cxr.business.client.featureflag

import androidx.lifecycle.LiveData
import com.solmenix.cxr.business.client.ExternalClient

interface FeatureFlagClient: ExternalClient {
    fun <T> value(flagKey: String, defaultValue: T): LiveData<T>

    fun onReady(callback: () -> Unit)
}
