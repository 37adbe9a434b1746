// Stand-in for the Stripe Android SDK, which no registry serves: only the members this app calls.
package com.stripe.android.model

class StripeError(val type: String?)
