package com.solmenix.cxr.business.model

import com.stripe.android.model.CardBrand

import java.util.Calendar

interface PaymentCardInterface {
    val cardNumber: String
    val expiryMonth: Int
    val expiryYear: Int

    // Drawable icon resolved from the stripe brand model
    fun brandIcon(): Int {
        // Relies on CardType.toString() matching a Stripe brand code.
        val brandModel = CardBrand.fromCode(this.cardType().toString())
        return brandModel.icon
    }

    fun cardType(): CardType

    /**
     * Shows month and year (2 digits in mm/yy format)
     */
    fun formattedExpiryDate(): String {
        val paddedMonth = expiryMonth.toString().padStart(2, '0')
        // Year 2031 gives "31"; a one-digit year is zero-padded, so 5 gives "05".
        val yearStringShort = expiryYear.toString().takeLast(2).padStart(2, '0')
        return String.format("%s/%s", paddedMonth, yearStringShort)
    }

    /**
     * Checks if current expiryMonth and expiryYear properties indicate an expired card
     *
     * @return true if card is expired
     */
    fun isExpired(): Boolean {
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, so add 1 to compare with expiry months 1–12.
        val currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1

        // A card expiring in the current month still counts as valid.
        return expiryYear < currentYear || (
            expiryYear == currentYear &&
                expiryMonth < currentMonth
            )
    }

    /**
     * String showing the last 4 digits for the card number
     */
    fun last4Digits(): String {
        return cardNumber.takeLast(4)
    }
}
