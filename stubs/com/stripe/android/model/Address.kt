// Stand-in for the Stripe Android SDK, which no registry serves: only the members this app calls.
package com.stripe.android.model

class Address private constructor(
    val line1: String?,
    val line2: String?,
    val city: String?,
    val postalCode: String?
) {
    class Builder {
        private var line1: String? = null
        private var line2: String? = null
        private var city: String? = null
        private var postalCode: String? = null

        fun setLine1(line1: String?): Builder = apply { this.line1 = line1 }
        fun setLine2(line2: String?): Builder = apply { this.line2 = line2 }
        fun setCity(city: String?): Builder = apply { this.city = city }
        fun setPostalCode(postalCode: String?): Builder = apply { this.postalCode = postalCode }
        fun build(): Address = Address(line1, line2, city, postalCode)
    }
}
