/*
 * Implements BrazeClient over EcoAppboy, turning content cards into StatusCard values and sending
 * custom events and a login attribute. refreshStatusCard registers a subscriber first and then
 * requests a refresh; each update event is reduced to the newest text announcement card for the
 * account. With polling on, an empty result schedules another refresh every 2 seconds until 60
 * seconds have passed; then, or as soon as a card is found, the subscriber is removed and the
 * listener gets the card or null. Without polling, the first event ends it.
 */
package com.solmenix.cxr.business.client

import com.appboy.events.ContentCardsUpdatedEvent
import com.appboy.events.IEventSubscriber
import com.appboy.models.cards.TextAnnouncementCard
import com.solmenix.cxr.business.model.StatusCard
import com.solmenix.cxr.network.model.Account
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class StandardBrazeClient(
    private val appboy: EcoAppboy
) : BrazeClient {
    /**
     * Only a non-null id switches the Braze user; null keeps the current user and just sets the
     * flag to false.
     */
    override fun setCustomerId(customerId: String?) {
        if (customerId != null) {
            appboy.changeUser(customerId)
            setIsLoggedIn(true)
        } else {
            setIsLoggedIn(false)
        }
    }

    override fun setIsLoggedIn(isLoggedIn: Boolean) {
        // If the SDK has no current user, nothing is recorded.
        appboy.currentUser?.setCustomUserAttribute(LoggedInAttribute, isLoggedIn)
    }

    override fun refreshStatusCard(account: Account, poll: Boolean, listener: (StatusCard?) -> Unit) {
        // The deadline is fixed once per call; without polling it stays null, so timePassed is
        // null and the first event goes straight to the else branch.
        val pollDeadline = if (poll) Date(Date().time + PollDeadline) else null
        appboy.subscribeToContentCardsUpdates(object : IEventSubscriber<ContentCardsUpdatedEvent> {
            override fun trigger(event: ContentCardsUpdatedEvent?) {
                event?.let {
                    val latestCard = this@StandardBrazeClient.getLatestStatusCard(it, account)
                    // before(Date()) is true once now is past the deadline: starting at t=0, an
                    // empty event at 58 s polls again, one at 61 s finishes with null.
                    val timePassed = pollDeadline?.before(Date())
                    // Keep polling only while a deadline is set and has not passed yet
                    if (latestCard == null && timePassed == false) {
                        this@StandardBrazeClient.pollRefresh()
                    } else {
                        // Removing the subscriber before calling the listener stops later card
                        // updates from reaching it again.
                        appboy.removeSingleSubscription(this, ContentCardsUpdatedEvent::class.java)
                        listener(latestCard)
                    }
                }
            }
        })
        // The subscriber is registered before this refresh, so the event it produces is handled;
        // false asks for a non-cached fetch.
        appboy.requestContentCardsRefresh(false)
    }

    private fun pollRefresh() {
        // The coroutine waits 2000 ms off the calling thread, and the refresh it requests triggers
        // another event on the same subscriber.
        CoroutineScope(Dispatchers.IO).launch {
            delay(PollRefresh)
            appboy.requestContentCardsRefresh(false)
        }
    }

    /**
     * Only TextAnnouncementCard items are kept; a card is dropped only when it carries an
     * accountId extra that differs from account.id, so cards without that key match every account.
     */
    private fun getLatestStatusCard(notification: ContentCardsUpdatedEvent, account: Account): StatusCard? = notification.allCards
        .mapNotNull { it as? TextAnnouncementCard }
        .filterNot { it.extras[StatusCard.Keys.accountId] != account.id && it.extras.containsKey(StatusCard.Keys.accountId) }
        .map { createStatusCard(it) }
        .let { getMostRecent(it) }

    private fun createStatusCard(card: TextAnnouncementCard): StatusCard = StatusCard(
        accountId = card.extras[StatusCard.Keys.accountId],
        title = card.title.filterNone(),
        message = card.description.filterNone(),
        buttonTitle = card.extras[StatusCard.Keys.buttonTitle],
        buttonLink = card.extras[StatusCard.Keys.buttonLink],
        created = card.created,
        expiry = card.expiresAt
    )

    /**
     * Sorted ascending by created, the last item is the newest; an empty list gives null.
     */
    private fun getMostRecent(cards: List<StatusCard>): StatusCard? = cards.sortedBy { it.created }.lastOrNull()

    /**
     * The literal "none" becomes an empty string; any other text passes through unchanged.
     */
    private fun String.filterNone(): String = if (this == "none") "" else this

    override fun requestNotMigratedUserPrompt() = appboy.logCustomEvent(LegacyUserEvent)

    override fun registerLinkTrackingEvent(event: BrazeEmailLinkTracking) = appboy.logCustomEvent(event.eventName)

    override fun logHomeViewLoaded() = appboy.logCustomEvent(HomeViewLoadedEvent)

    /**
     * Both flags are sent as event properties under the keys below.
     */
    override fun paymentSuccessful(isSpayg: Boolean, isDirectDebit: Boolean) = appboy.logCustomEvent(
        PaymentSuccessful,
        mapOf(
            "isSmartPayAsYouGo" to isSpayg,
            "isDirectDebit" to isDirectDebit
        )
    )

    companion object {
        const val LoggedInAttribute = "braze_logged_in"
        const val LegacyUserEvent = "legacy_login"
        const val HomeViewLoadedEvent = "home_view_loaded"
        // Both values are milliseconds: PollRefresh is the wait between polls and PollDeadline is
        // the whole polling window.
        const val PollRefresh = 2000L
        const val PollDeadline = 60000L
        const val PaymentSuccessful = "payment_completed"
    }
}
