// Stand-in for the Braze (Appboy) Android SDK, which no registry serves: only the members this app calls.
package com.appboy.events

interface IEventSubscriber<T> {
    fun trigger(event: T?)
}
