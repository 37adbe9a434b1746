// Stand-in for the Braze (Appboy) Android SDK, which no registry serves: only the members this app calls.
package com.appboy.events

import com.appboy.models.cards.Card

class ContentCardsUpdatedEvent(val allCards: List<Card>)
