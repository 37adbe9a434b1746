// Stand-in for the Stripe Android SDK, which no registry serves: only the members this app calls.
package com.stripe.android

/**
 * Test control: while false, every confirmed payment comes back as not succeeded.
 */
object StripeStandIn {
    @Volatile
    @JvmStatic
    var paid: Boolean = false
}
