/*
 * Deferred action that, when invoked, calls coordinator.showEnterReadings with the activity and
 * value captured at construction.
 */
package com.solmenix.cxr

import androidx.fragment.app.FragmentActivity

internal class EnterReadingsAction(
    private val coordinator: MainCoordinator,
    private val activity: FragmentActivity,
    private val value: String,
) : () -> Unit {
    override fun invoke() {
        coordinator.showEnterReadings(activity, value)
    }
}
