/*
 * Interface over the Appboy SDK calls the app needs, which StandardBrazeClient relies on instead
 * of the SDK: configuration, switching user, subscribing to and refreshing content cards, and
 * logging custom events with or without properties.
 */
package com.solmenix.cxr.business.client

import android.content.Context
import com.appboy.configuration.AppboyConfig
import com.appboy.events.ContentCardsUpdatedEvent
import com.appboy.events.IEventSubscriber

interface EcoAppboy {
    val currentUser: EcoAppboyUser?

    fun configure(context: Context, config: AppboyConfig)
    fun changeUser(userId: String)
    fun subscribeToContentCardsUpdates(listener: IEventSubscriber<ContentCardsUpdatedEvent>)
    fun requestContentCardsRefresh(fromCache: Boolean)
    fun <T> removeSingleSubscription(listener: IEventSubscriber<T>, type: Class<T>)
    fun logCustomEvent(event: String)
    fun logCustomEvent(event: String, properties: Map<String, Any>)
}
