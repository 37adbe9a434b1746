// Stand-in for the Braze (Appboy) Android SDK, which no registry serves: only the members this app calls.
package com.appboy.models.cards

/**
 * [created] and [expiresAt] are epoch times.
 */
open class Card(
    val extras: Map<String, String>,
    val created: Long,
    val expiresAt: Long
)
