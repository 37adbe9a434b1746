/*
 * Holds card details typed in by the user and turns them into Stripe PaymentMethodCreateParams
 * that combine the card data with billing details. Being Parcelable, it can be carried in Android
 * Bundles and Intents.
 */
package com.solmenix.cxr.business.model

import android.os.Parcelable

import com.solmenix.cxr.network.model.BillingAddress
import com.stripe.android.model.Address
import com.stripe.android.model.PaymentMethod
import com.stripe.android.model.PaymentMethodCreateParams
import kotlinx.android.parcel.Parcelize

/**
 * Represents a newly entered card
 */
@Parcelize
data class NewPaymentCard(
    val cardholderName: String,
    override val cardNumber: String,
    override val expiryMonth: Int,
    override val expiryYear: Int,
    val securityNumber: String,
    val billingAddress: BillingAddress,
    val saveCard: Boolean,
    var defaultCard: Boolean,
) : Parcelable, PaymentCardInterface, PaymentCardCreateParams {
    override fun createPaymentParams(): PaymentMethodCreateParams {
        val card = PaymentMethodCreateParams.Card.Builder()
            .setNumber(cardNumber)
            .setCvc(securityNumber)
            .setExpiryMonth(expiryMonth)
            .setExpiryYear(expiryYear)
            .build()

        // Only line1, line2, city and postcode are set, with address3 used as the city.
        val address = Address.Builder()
            .setLine1(billingAddress.address1)
            .setLine2(billingAddress.address2)
            .setCity(billingAddress.address3)
            .setPostalCode(billingAddress.postcode)
            .build()

        // information about the cardholder
        val billingDetail = PaymentMethod.BillingDetails.Builder()
            .setName(cardholderName)
            .setAddress(address)
            .build()
        // Combines the card and billing details into one set of create params for Stripe.
        return PaymentMethodCreateParams.create(card, billingDetail)
    }

    /**
     * The brand is inferred from the digits of the raw number, while PaymentCard reads it from a
     * stored brand string.
     */
    override fun cardType(): CardType {
        return CardType.fromCardNumber(cardNumber)
    }
}
