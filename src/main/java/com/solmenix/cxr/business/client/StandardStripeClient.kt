/*
 * Adapter over the Stripe SDK that exposes only payment method creation; the result arrives
 * asynchronously through the callback.
 */
package com.solmenix.cxr.business.client

import com.stripe.android.ApiResultCallback
import com.stripe.android.Stripe
import com.stripe.android.model.PaymentMethod
import com.stripe.android.model.PaymentMethodCreateParams

class StandardStripeClient(
    private val stripe: Stripe
) : StripeClient {
    override fun createPaymentMethod(
        paymentMethodCreateParams: PaymentMethodCreateParams,
        callback: ApiResultCallback<PaymentMethod>
    ) = stripe.createPaymentMethod(paymentMethodCreateParams, null, null, callback)
}
