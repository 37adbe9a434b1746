// Stand-in for the Stripe Android SDK, which no registry serves: only the members this app calls.
package com.stripe.android.model

import org.json.JSONObject

/**
 * Holds either entered [card] details or a Google Pay [googlePayPaymentData] token.
 */
class PaymentMethodCreateParams private constructor(
    val card: Card?,
    val billingDetails: PaymentMethod.BillingDetails?,
    val googlePayPaymentData: JSONObject?
) {
    class Card private constructor(
        val number: String?,
        val cvc: String?,
        val expiryMonth: Int?,
        val expiryYear: Int?
    ) {
        class Builder {
            private var number: String? = null
            private var cvc: String? = null
            private var expiryMonth: Int? = null
            private var expiryYear: Int? = null

            fun setNumber(number: String?): Builder = apply { this.number = number }
            fun setCvc(cvc: String?): Builder = apply { this.cvc = cvc }
            fun setExpiryMonth(expiryMonth: Int?): Builder = apply { this.expiryMonth = expiryMonth }
            fun setExpiryYear(expiryYear: Int?): Builder = apply { this.expiryYear = expiryYear }
            fun build(): Card = Card(number, cvc, expiryMonth, expiryYear)
        }
    }

    companion object {
        @JvmStatic
        fun create(card: Card, billingDetails: PaymentMethod.BillingDetails?): PaymentMethodCreateParams =
            PaymentMethodCreateParams(card, billingDetails, null)

        /**
         * Keeps the Google Pay JSON as given, with null card and billing details, whereas the
         * Stripe SDK reads the token and billing address out of that JSON.
         */
        @JvmStatic
        fun createFromGooglePay(googlePayPaymentData: JSONObject): PaymentMethodCreateParams =
            PaymentMethodCreateParams(null, null, googlePayPaymentData)
    }
}
