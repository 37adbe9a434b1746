// Stand-in for the Braze (Appboy) Android SDK, which no registry serves: only the members this app calls.
package com.appboy

import com.appboy.events.ContentCardsUpdatedEvent
import com.appboy.events.IEventSubscriber
import com.appboy.models.outgoing.AppboyProperties

interface IAppboy {
    val currentUser: AppboyUser?

    fun changeUser(userId: String)
    fun subscribeToContentCardsUpdates(subscriber: IEventSubscriber<ContentCardsUpdatedEvent>)
    fun <T> removeSingleSubscription(subscriber: IEventSubscriber<T>, eventClass: Class<T>)
    fun requestContentCardsRefresh(fromCache: Boolean)
    fun logCustomEvent(eventName: String)
    fun logCustomEvent(eventName: String, properties: AppboyProperties)
}
