/*
 * Adapts an injected IAppboy to EcoAppboy, forwarding each call and converting to SDK types where
 * needed: users are wrapped in StandardEcoAppboyUser and property maps become AppboyProperties.
 */
package com.solmenix.cxr.business.client

import android.content.Context
import com.appboy.Appboy
import com.appboy.IAppboy
import com.appboy.configuration.AppboyConfig
import com.appboy.events.ContentCardsUpdatedEvent
import com.appboy.events.IEventSubscriber
import com.appboy.models.outgoing.AppboyProperties
import org.json.JSONObject

class StandardEcoAppboy(
    private val appboy: IAppboy
) : EcoAppboy {
    override val currentUser: EcoAppboyUser?
        get() = appboy.currentUser?.let { StandardEcoAppboyUser(it) }

    override fun configure(context: Context, config: AppboyConfig) {
        // Configuration goes through the static Appboy entry point, not the injected instance.
        Appboy.configure(context, config)
    }

    override fun changeUser(userId: String) = appboy.changeUser(userId)

    override fun subscribeToContentCardsUpdates(listener: IEventSubscriber<ContentCardsUpdatedEvent>) = appboy.subscribeToContentCardsUpdates(listener)

    override fun <T> removeSingleSubscription(listener: IEventSubscriber<T>, type: Class<T>) = appboy.removeSingleSubscription(listener, type)

    override fun requestContentCardsRefresh(fromCache: Boolean) = appboy.requestContentCardsRefresh(fromCache)

    override fun logCustomEvent(event: String) = appboy.logCustomEvent(event)

    /**
     * The map first becomes a JSONObject, so its values end up as JSON values inside
     * AppboyProperties.
     */
    override fun logCustomEvent(event: String, properties: Map<String, Any>) = appboy.logCustomEvent(event, AppboyProperties(JSONObject(properties)))
}
