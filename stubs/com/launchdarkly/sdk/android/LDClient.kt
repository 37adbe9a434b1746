// Stand-in for the LaunchDarkly Android client, which no registry serves: only the members this app calls.
package com.launchdarkly.sdk.android

import com.launchdarkly.sdk.LDUser
import com.launchdarkly.sdk.LDValue
import java.util.concurrent.Future
import java.util.concurrent.FutureTask

/**
 * Works as the real client does offline: every variation answers the caller's default.
 */
class LDClient private constructor() {
    // Offline no flag ever changes, so no listener is kept or called.
    fun registerFeatureFlagListener(flagKey: String, listener: FeatureFlagChangeListener) {}

    fun unregisterFeatureFlagListener(flagKey: String, listener: FeatureFlagChangeListener) {}

    fun boolVariation(flagKey: String, defaultValue: Boolean): Boolean = defaultValue

    fun intVariation(flagKey: String, defaultValue: Int): Int = defaultValue

    fun doubleVariation(flagKey: String, defaultValue: Double): Double = defaultValue

    fun stringVariation(flagKey: String, defaultValue: String): String = defaultValue

    fun jsonValueVariation(flagKey: String, defaultValue: LDValue): LDValue = defaultValue

    fun identify(user: LDUser): Future<Void> = FutureTask<Void>({}, null).apply { run() }

    companion object {
        private val instance = LDClient()

        @JvmStatic
        fun get(): LDClient = instance
    }
}
