/*
 * Observes the coordinator's isStarted value and resumes a waiting coroutine with true when the
 * first true value arrives.
 */
package com.solmenix.cxr

import androidx.lifecycle.Observer
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class WaitForLoggedInObserver(
    private val continuation: Continuation<Boolean>,
    private val coordinator: MainCoordinator
) : Observer<Boolean> {
    override fun onChanged(t: Boolean?) {
        if (t == true) {
            // The observer removes itself before resuming, so a later true cannot resume the
            // continuation twice. False and null values are ignored.
            coordinator.isStarted.removeObserver(this)
            continuation.resume(true)
        }
    }
}
