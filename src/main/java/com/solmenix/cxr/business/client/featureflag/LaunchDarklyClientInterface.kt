/*
 * Narrows the LaunchDarkly Android SDK to the calls the feature-flag client needs: per-key change
 * listeners, typed variation lookups with a caller default, and identifying a customer.
 */
package com.solmenix.cxr.business.client.featureflag

import com.launchdarkly.sdk.LDValue
import com.launchdarkly.sdk.android.FeatureFlagChangeListener
import java.util.concurrent.Future

interface LaunchDarklyClientInterface {
    fun registerFeatureFlagListener(flagKey: String, listener: FeatureFlagChangeListener)
    fun unregisterFeatureFlagListener(flagKey: String, listener: FeatureFlagChangeListener)

    fun stringVariation(flagKey: String, defaultValue: String): String
    fun boolVariation(flagKey: String, defaultValue: Boolean): Boolean
    fun intVariation(flagKey: String, defaultValue: Int): Int
    fun doubleVariation(flagKey: String, defaultValue: Double): Double
    fun jsonValueVariation(flagKey: String, defaultValue: LDValue): LDValue

    /**
     * LaunchDarklyFeatureFlagClient blocks on the returned Future before it reports flags as
     * ready.
     */
    fun identify(customerId: String?): Future<Void>
}
