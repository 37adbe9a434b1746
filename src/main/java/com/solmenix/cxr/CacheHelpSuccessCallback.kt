/*
 * Passes a successful help-content request to a suspended coroutine by resuming it with the list
 * it received.
 */
package com.solmenix.cxr

import com.solmenix.cxr.network.model.HelpContent
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class CacheHelpSuccessCallback(
    private val continuation: Continuation<List<HelpContent>?>,
) : (List<HelpContent>) -> Unit {
    override fun invoke(helpContent: List<HelpContent>) {
        continuation.resume(helpContent)
    }
}
