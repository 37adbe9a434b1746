/*
 * Serves flags from a LaunchDarklyClientInterface as LiveData and tracks whether the current
 * customer's flags are ready. Each value() call builds a new FeatureFlagLiveData that listens for
 * changes only while observed. setCustomerId clears readiness, bumps a generation counter and
 * waits for identify on an IO coroutine; if no newer identify has started, it sets readiness and
 * drains queued onReady callbacks. readyListeners is the lock that guards isReady, the generation
 * and the queue together.
 */
package com.solmenix.cxr.business.client.featureflag

import androidx.lifecycle.LiveData
import com.launchdarkly.sdk.LDValue
import com.launchdarkly.sdk.android.FeatureFlagChangeListener
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LaunchDarklyFeatureFlagClient(private val client: LaunchDarklyClientInterface) :
    FeatureFlagClient {

    class FeatureFlagLiveData<T>(
        private val client: LaunchDarklyClientInterface,
        private val flagKey: String,
        private val defaultValue: T
    ) :
        LiveData<T>(defaultValue),
        FeatureFlagChangeListener {

        /**
         * Registering before reading means a change that lands between the two is not lost, and
         * the read refreshes a value that may have gone stale while inactive.
         */
        override fun onActive() {
            client.registerFeatureFlagListener(flagKey, this)
            updateValue()
        }

        override fun onInactive() {
            client.unregisterFeatureFlagListener(flagKey, this)
        }

        override fun onFeatureFlagChange(flagKey: String?) {
            if (null != flagKey) {
                updateValue()
            }
        }

        private fun updateValue() {
            // Chooses the SDK call from the runtime type of defaultValue, e.g. value("k", 3) uses
            // intVariation. postValue lets this run on SDK listener threads.
            when (defaultValue) {
                is String -> postValue(
                    client.stringVariation(
                        flagKey,
                        defaultValue
                    ) as T
                )
                is Int -> postValue(client.intVariation(flagKey, defaultValue) as T)
                is Boolean -> postValue(client.boolVariation(flagKey, defaultValue) as T)
                is Double -> postValue(client.doubleVariation(flagKey, defaultValue) as T)
                is LDValue -> postValue(
                    client.jsonValueVariation(
                        flagKey,
                        defaultValue
                    ) as T
                )
                else -> {
                    // Any other default type, including a null default, throws here on first
                    // activation rather than at construction.
                    throw TypeCastException("This type is not supported with feature flagging")
                }
            }
        }
    }

    override fun setCustomerId(customerId: String?) {
        // Bumping the generation under the same lock as isReady makes any earlier identify still
        // pending see a mismatch and skip completing.
        val generation = synchronized(readyListeners) {
            isReady.set(false)
            identifyGeneration.incrementAndGet()
        }
        val userIdentifiedTask = client.identify(customerId)

        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.IO) {
                try {
                    // Interruption, failure and cancellation all count as completion, so readiness
                    // is still set.
                    userIdentifiedTask.get()
                } catch (ignored: InterruptedException) {
                    // Will be ready
                } catch (ignored: ExecutionException) {
                    // Will be ready
                } catch (ignored: CancellationException) {
                }

                val listeners = synchronized(readyListeners) {
                    // A newer setCustomerId has started, so readiness stays false and the
                    // listeners stay queued for that call.
                    if (generation != identifyGeneration.get()) return@withContext
                    isReady.set(true)
                    // Copying and clearing under the lock lets the callbacks run outside it, and
                    // each callback runs only once.
                    readyListeners.toList().also { readyListeners.clear() }
                }
                listeners.forEach {
                    it()
                }
            }

        }

    }

    private val readyListeners = Collections.synchronizedList(mutableListOf<() -> Unit>())

    private val identifyGeneration = AtomicInteger(0)

    override fun <T> value(flagKey: String, defaultValue: T): LiveData<T> {
        return FeatureFlagLiveData(client, flagKey, defaultValue)
    }

    /**
     * Runs the callback at once on the caller's thread if ready; otherwise it runs later on the IO
     * thread that completes the next identify.
     */
    override fun onReady(callback: () -> Unit) {
        val runNow = synchronized(readyListeners) {
            if (isReady.get()) {
                true
            } else {
                readyListeners.add(callback)
                false
            }
        }
        if (runNow) {
            callback()
        }
    }

    private val isReady = AtomicBoolean(false)
}
