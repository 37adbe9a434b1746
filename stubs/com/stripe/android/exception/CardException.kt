// Stand-in for the Stripe Android SDK, which no registry serves: only the members this app calls.
package com.stripe.android.exception

import com.stripe.android.model.StripeError

class CardException(
    message: String?,
    val code: String?,
    val declineCode: String? = null
) : StripeException(message, StripeError(CARD_ERROR), 402) {
    private companion object {
        const val CARD_ERROR = "card_error"
    }
}
