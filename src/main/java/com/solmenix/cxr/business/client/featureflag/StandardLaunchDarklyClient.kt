/*
 * Forwards each LaunchDarklyClientInterface call unchanged to an LDClient and adds no caching,
 * threading or error handling of its own. Results for missing or mistyped flags, and the threads
 * that listener callbacks arrive on, are therefore whatever the SDK provides.
 */
package com.solmenix.cxr.business.client.featureflag

import com.launchdarkly.sdk.LDUser
import com.launchdarkly.sdk.LDValue
import com.launchdarkly.sdk.android.FeatureFlagChangeListener
import com.launchdarkly.sdk.android.LDClient
import java.util.concurrent.Future

class StandardLaunchDarklyClient(private val client: LDClient) : LaunchDarklyClientInterface {
    override fun registerFeatureFlagListener(
        flagKey: String,
        listener: FeatureFlagChangeListener
    ) {
        // The listener is tied to this one flag key, so unregistering must pass the same key and
        // the same listener instance.
        client.registerFeatureFlagListener(flagKey, listener)
    }

    override fun unregisterFeatureFlagListener(
        flagKey: String,
        listener: FeatureFlagChangeListener
    ) {
        client.unregisterFeatureFlagListener(flagKey, listener)
    }

    override fun stringVariation(flagKey: String, defaultValue: String): String {
        return client.stringVariation(flagKey, defaultValue)
    }

    override fun boolVariation(flagKey: String, defaultValue: Boolean): Boolean {
        return client.boolVariation(flagKey, defaultValue)
    }

    override fun intVariation(flagKey: String, defaultValue: Int): Int {
        return client.intVariation(flagKey, defaultValue)
    }

    override fun doubleVariation(flagKey: String, defaultValue: Double): Double {
        return client.doubleVariation(flagKey, defaultValue)
    }

    override fun jsonValueVariation(flagKey: String, defaultValue: LDValue): LDValue {
        return client.jsonValueVariation(flagKey, defaultValue)
    }

    /**
     * The customer ID becomes the key of a new LDUser with no other attributes, and a null ID goes
     * to the builder as it is.
     */
    override fun identify(customerId: String?): Future<Void> {
        return client.identify(LDUser.Builder(customerId).build())
    }
}
