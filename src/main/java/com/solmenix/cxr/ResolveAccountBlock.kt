/*
 * Suspending block that waits on the coordinator for login and, once that wait returns true, runs
 * the login callback on the main dispatcher.
 */
package com.solmenix.cxr

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ResolveAccountBlock(
    private val coordinator: MainCoordinator,
    private val onLoggedIn: () -> Unit,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A false result skips the callback entirely.
        if (coordinator.waitForLoggedIn()) {
            withContext(Dispatchers.Main) {
                onLoggedIn.invoke()
            }
        }
    }
}
