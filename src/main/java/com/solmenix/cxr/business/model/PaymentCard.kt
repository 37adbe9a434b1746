/*
 * Models a saved card decoded from JSON through a Moshi-generated adapter; its brand comes from
 * the stored cardTypeString, not the number.
 */
package com.solmenix.cxr.business.model

import com.squareup.moshi.JsonClass
import java.io.Serializable

/**
 * Represents a card read from JSON
 */
@JsonClass(generateAdapter = true)
data class PaymentCard(
    override val cardNumber: String,
    override val expiryMonth: Int,
    override val expiryYear: Int,
    val cardTypeString: String
) : PaymentCardInterface, Serializable {
    override fun cardType(): CardType {
        return CardType.fromCardBrand(cardTypeString)
    }
}
