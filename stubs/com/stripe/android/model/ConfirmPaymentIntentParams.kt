// Stand-in for the Stripe Android SDK, which no registry serves: only the members this app calls.
package com.stripe.android.model

class ConfirmPaymentIntentParams private constructor(
    val clientSecret: String,
    val returnUrl: String?,
    val extraParams: Map<String, Any>?
) {
    companion object {
        @JvmStatic
        fun create(clientSecret: String, returnUrl: String?, extraParams: Map<String, Any>?): ConfirmPaymentIntentParams =
            ConfirmPaymentIntentParams(clientSecret, returnUrl, extraParams)
    }
}
