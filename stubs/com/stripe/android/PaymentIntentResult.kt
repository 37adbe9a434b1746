// Stand-in for the Stripe Android SDK, which no registry serves: only the members this app calls.
package com.stripe.android

import com.stripe.android.model.PaymentIntent

class PaymentIntentResult(val intent: PaymentIntent)
