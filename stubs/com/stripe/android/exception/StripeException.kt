// Stand-in for the Stripe Android SDK, which no registry serves: only the members this app calls.
package com.stripe.android.exception

import com.stripe.android.model.StripeError

open class StripeException(
    message: String?,
    val stripeError: StripeError? = null,
    val statusCode: Int = 0,
    cause: Throwable? = null
) : Exception(message, cause)
