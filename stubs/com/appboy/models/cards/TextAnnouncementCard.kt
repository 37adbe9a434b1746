// Stand-in for the Braze (Appboy) Android SDK, which no registry serves: only the members this app calls.
package com.appboy.models.cards

class TextAnnouncementCard(
    val title: String,
    val description: String,
    extras: Map<String, String>,
    created: Long,
    expiresAt: Long
) : Card(extras, created, expiresAt)
