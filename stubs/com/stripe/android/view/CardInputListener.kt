// Stand-in for the Stripe Android SDK, which no registry serves: only the members this app calls.
package com.stripe.android.view

interface CardInputListener {
    fun onFocusChange(focusField: String)
    fun onCardComplete()
    fun onExpirationComplete()
    fun onCvcComplete()
}
