/*
 * Lets a card supply Stripe PaymentMethodCreateParams for creating a payment method.
 */
package com.solmenix.cxr.business.model

import com.stripe.android.model.PaymentMethodCreateParams

interface PaymentCardCreateParams {
    fun createPaymentParams(): PaymentMethodCreateParams
}
