// Stand-in for the Braze (Appboy) Android SDK, which no registry serves: only the members this app calls.
package com.appboy

import java.util.concurrent.ConcurrentHashMap

class AppboyUser(val userId: String?) {
    val customAttributes: MutableMap<String, Any> = ConcurrentHashMap()

    fun setCustomUserAttribute(key: String, value: Boolean) {
        customAttributes[key] = value
    }
}
