package com.solmenix.cxr.business.model

import com.stripe.android.CardUtils
import com.stripe.android.model.CardBrand

/**
 * Simple representation of major card types or types of payment. Useful for images etc when the
 * [CardBrand] type isn't required.
 */
enum class CardType {
    GENERIC,
    JCB,
    MAESTRO,
    MASTERCARD,
    PAYPAL,
    VISA;

    companion object {
        /**
         * Maps a rudimentary card number against a [CardType]
         */

        fun fromCardNumber(cardNumber: String): CardType {
            // The brand is guessed from the leading digits, so a partial number can still give a
            // brand.
            val cardBrand = CardUtils.getPossibleCardBrand(cardNumber)

            // MAESTRO and PAYPAL are never returned here; any brand other than JCB, MasterCard or
            // Visa falls back to GENERIC.
            return when (cardBrand) {
                CardBrand.JCB -> CardType.JCB
                CardBrand.MasterCard -> CardType.MASTERCARD
                CardBrand.Visa -> CardType.VISA
                else -> CardType.GENERIC
            }
        }
        /**
         * Maps a card brand (e.g. "American Express" as a [CardBrand]) to a type for the
         * card logo
         */
        fun fromCardBrand(cardBrand: String) = when (cardBrand.toLowerCase()) {
            // The input is lowercased before matching brand codes; an unmatched or empty string
            // gives GENERIC.
            CardBrand.JCB.code -> JCB
            CardBrand.MasterCard.code -> MASTERCARD
            CardBrand.Visa.code -> VISA
            else -> GENERIC
        }
    }
}
