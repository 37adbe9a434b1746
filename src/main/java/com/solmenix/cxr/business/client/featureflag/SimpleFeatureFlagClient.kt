/*
 * Serves each flag at its caller-given default in a LiveData that never changes, ignores customer
 * IDs, and runs onReady callbacks at once.
 */
package com.solmenix.cxr.business.client.featureflag

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

class SimpleFeatureFlagClient: FeatureFlagClient {
    override fun setCustomerId(customerId: String?) {}

    override fun <T> value(flagKey: String, defaultValue: T): LiveData<T> {
        return MutableLiveData(defaultValue)
    }

    override fun onReady(callback: () -> Unit) {
        callback()
    }

}
