// Stand-in for the LaunchDarkly Android client, which no registry serves: only the members this app calls.
package com.launchdarkly.sdk.android

interface FeatureFlagChangeListener {
    fun onFeatureFlagChange(flagKey: String?)
}
