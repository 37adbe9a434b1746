/*
 * Interface for creating a Stripe payment method from params, with the result delivered to the
 * given callback.
 */
package com.solmenix.cxr.business.client

import com.stripe.android.ApiResultCallback
import com.stripe.android.model.PaymentMethod
import com.stripe.android.model.PaymentMethodCreateParams

interface StripeClient {
    fun createPaymentMethod(paymentMethodCreateParams: PaymentMethodCreateParams, callback: ApiResultCallback<PaymentMethod>)
}
