// Stand-in for the Stripe Android SDK, which no registry serves: only the members this app calls.
package com.stripe.android.model

/**
 * Complete, checked card details, as read from a CardInputWidget.
 */
class Card(
    val number: String?,
    val expMonth: Int?,
    val expYear: Int?,
    val cvc: String?
) {
    val last4: String?
        get() = number?.takeLast(4)
}
