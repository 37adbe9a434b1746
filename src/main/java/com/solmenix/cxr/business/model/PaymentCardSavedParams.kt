/*
 * Contract for types that can supply a payment method id string.
 */
package com.solmenix.cxr.business.model

interface PaymentCardSavedParams {
    fun paymentMethodId(): String
}
