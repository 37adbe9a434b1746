// Stand-in for the Stripe Android SDK, which no registry serves: only the members this app calls.
package com.stripe.android.model

class PaymentMethod(
    val id: String?,
    val billingDetails: BillingDetails?
) {
    class BillingDetails private constructor(
        val name: String?,
        val address: Address?
    ) {
        class Builder {
            private var name: String? = null
            private var address: Address? = null

            fun setName(name: String?): Builder = apply { this.name = name }
            fun setAddress(address: Address?): Builder = apply { this.address = address }
            fun build(): BillingDetails = BillingDetails(name, address)
        }
    }
}
