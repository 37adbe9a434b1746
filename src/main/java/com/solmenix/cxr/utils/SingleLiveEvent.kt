package com.solmenix.cxr.utils

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import java.util.concurrent.atomic.AtomicBoolean

/**
 * A lifecycle-aware observable that sends only new updates after subscription, used for events like
 * navigation and Snackbar messages.
 * This avoids a common problem with events: on configuration change (like rotation)
 * an update can be emitted if the observer is active. This LiveData only calls the observable if
 * there's an explicit call to setValue() or call().
 * Note that only one observer is going to be notified of changes.
 */
open class SingleLiveEvent<T> : MutableLiveData<T>() {

    /**
     * Set on each setValue and cleared on delivery, so each value reaches the observer at most
     * once.
     */
    private val pending = AtomicBoolean(false)

    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        // Only active observers are counted here.
        if (hasActiveObservers()) {
            throw RuntimeException("Multiple Observers. This Event currently only support one observer")
        }

        // Observe the internal MutableLiveData
        super.observe(owner, object : Observer<T> {
            override fun onChanged(t: T?) {
                // A redelivery of the same value, as after rotation, finds the flag already
                // cleared and is dropped.
                if (pending.compareAndSet(true, false)) {
                    observer.onChanged(t)
                }
            }
        })
    }

    @MainThread
    override fun setValue(t: T?) {
        // The flag must be set before super.setValue, because that call dispatches synchronously
        // to active observers.
        pending.set(true)
        super.setValue(t)
    }

    /**
     * Used for cases where T is Void, to make calls cleaner.
     */
    @MainThread
    fun call() {
        // Delivers null to the observer.
        value = null
    }
}
