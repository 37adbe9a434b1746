// Stand-in for the Stripe Android SDK, which no registry serves: only the members this app calls.
package com.stripe.android.model

import androidx.annotation.DrawableRes
import com.stripe.android.R

/**
 * [icon] is a plain placeholder (stubs/res) for each brand that the app shows; the others have 0,
 * which shows no image.
 */
enum class CardBrand(val code: String, @DrawableRes val icon: Int = 0) {
    AmericanExpress("amex"),
    Discover("discover"),
    JCB("jcb", R.drawable.card_brand_jcb),
    MasterCard("mastercard", R.drawable.card_brand_mastercard),
    Visa("visa", R.drawable.card_brand_visa),
    Unknown("unknown", R.drawable.card_brand_unknown);

    companion object {
        @JvmStatic
        fun fromCode(code: String?): CardBrand = values().firstOrNull { it.code.equals(code, ignoreCase = true) } ?: Unknown
    }
}
