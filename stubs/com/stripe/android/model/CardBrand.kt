// Stand-in for the Stripe Android SDK, which no registry serves: only the members this app calls.
package com.stripe.android.model

import androidx.annotation.DrawableRes

/**
 * No brand has an icon: [icon] is 0, which shows no image.
 */
enum class CardBrand(val code: String) {
    AmericanExpress("amex"),
    Discover("discover"),
    JCB("jcb"),
    MasterCard("mastercard"),
    Visa("visa"),
    Unknown("unknown");

    @DrawableRes
    val icon: Int = 0

    companion object {
        @JvmStatic
        fun fromCode(code: String?): CardBrand = values().firstOrNull { it.code.equals(code, ignoreCase = true) } ?: Unknown
    }
}
