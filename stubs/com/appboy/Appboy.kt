// Stand-in for the Braze (Appboy) Android SDK, which no registry serves: only the members this app calls.
package com.appboy

import android.content.Context
import com.appboy.configuration.AppboyConfig
import com.appboy.events.ContentCardsUpdatedEvent
import com.appboy.events.IEventSubscriber
import com.appboy.models.outgoing.AppboyProperties
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Has no content cards: every refresh sends subscribers an event with an empty list. Custom
 * events are kept in [loggedEvents].
 */
class Appboy private constructor() : IAppboy {
    @Volatile
    override var currentUser: AppboyUser? = AppboyUser(null)
        private set

    val loggedEvents: MutableList<Pair<String, AppboyProperties?>> = Collections.synchronizedList(mutableListOf())

    private val contentCardSubscribers = CopyOnWriteArrayList<IEventSubscriber<ContentCardsUpdatedEvent>>()

    override fun changeUser(userId: String) {
        if (currentUser?.userId != userId) {
            currentUser = AppboyUser(userId)
        }
    }

    override fun subscribeToContentCardsUpdates(subscriber: IEventSubscriber<ContentCardsUpdatedEvent>) {
        contentCardSubscribers.add(subscriber)
    }

    override fun <T> removeSingleSubscription(subscriber: IEventSubscriber<T>, eventClass: Class<T>) {
        contentCardSubscribers.removeAll { it === subscriber }
    }

    override fun requestContentCardsRefresh(fromCache: Boolean) {
        val event = ContentCardsUpdatedEvent(emptyList())
        contentCardSubscribers.forEach { it.trigger(event) }
    }

    override fun logCustomEvent(eventName: String) {
        loggedEvents.add(eventName to null)
    }

    override fun logCustomEvent(eventName: String, properties: AppboyProperties) {
        loggedEvents.add(eventName to properties)
    }

    companion object {
        private var instance = Appboy()
        private var application: Context? = null

        /**
         * One instance per application, as the SDK keeps one per process: subscribers of an
         * application that is gone (an earlier test's) are not called.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): Appboy {
            if (context.applicationContext !== application) {
                application = context.applicationContext
                instance = Appboy()
            }
            return instance
        }

        @JvmStatic
        fun configure(context: Context, config: AppboyConfig) {
        }
    }
}
