// Stand-in for the Stripe Android SDK, which no registry serves: only the members this app calls.
package com.stripe.android.model

class PaymentIntent(
    val clientSecret: String?,
    override val status: StripeIntent.Status?
) : StripeIntent
