/*
 * Suspends the caller until the coordinator's isStarted value turns true, registering the observer
 * on the main thread as LiveData requires.
 */
package com.solmenix.cxr

import androidx.lifecycle.Observer
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainCoordinator.waitForLoggedIn() {
  return withContext(Dispatchers.Main) {
    suspendCoroutine<Unit> {
      // Resumes once the coordinator reports that it has started
      val observer = object : Observer<Boolean> {
        override fun onChanged(started: Boolean) {
          if (started) {
            // Removing the observer before resuming stops a later true value from resuming the
            // continuation a second time.
            this@waitForLoggedIn.isStarted.removeObserver(this)
            it.resume(Unit)
          }
        }
      }
      this@waitForLoggedIn.isStarted.observeForever(observer)
    }
  }
}
