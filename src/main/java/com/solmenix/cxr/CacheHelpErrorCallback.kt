/*
 * Turns a failed help-content request into a result for a suspended coroutine by resuming it with
 * null.
 */
package com.solmenix.cxr

import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.HelpContent
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class CacheHelpErrorCallback(
    private val continuation: Continuation<List<HelpContent>?>,
) : (SolmenixError) -> Unit {
    override fun invoke(failure: SolmenixError) {
        // The failure details are dropped, so the caller sees only null.
        continuation.resume(null)
    }
}
