// Stand-in for the Stripe Android SDK, which no registry serves: only the members this app calls.
package com.stripe.android

import com.stripe.android.model.CardBrand
import java.util.Calendar

object CardUtils {
    /**
     * Guesses the brand from the leading digits, so a partly typed number may already have one.
     */
    @JvmStatic
    fun getPossibleCardBrand(cardNumber: String?): CardBrand {
        val digits = digitsOf(cardNumber)
        fun prefixIn(length: Int, range: IntRange) = digits.length >= length && digits.take(length).toInt() in range
        return when {
            digits.startsWith("4") -> CardBrand.Visa
            prefixIn(2, 51..55) || prefixIn(4, 2221..2720) -> CardBrand.MasterCard
            prefixIn(2, 34..34) || prefixIn(2, 37..37) -> CardBrand.AmericanExpress
            digits.startsWith("6011") || digits.startsWith("65") -> CardBrand.Discover
            prefixIn(4, 3528..3589) -> CardBrand.JCB
            else -> CardBrand.Unknown
        }
    }

    /**
     * Spaces and dashes are ignored. The length must fit the brand and the Luhn checksum must hold.
     */
    @JvmStatic
    fun isValidCardNumber(cardNumber: String?): Boolean {
        val raw = cardNumber?.filterNot { it == ' ' || it == '-' } ?: return false
        if (raw.isEmpty() || !raw.all { it.isDigit() }) return false
        val lengthFits = when (getPossibleCardBrand(raw)) {
            CardBrand.AmericanExpress -> raw.length == 15
            CardBrand.Visa -> raw.length == 13 || raw.length == 16 || raw.length == 19
            CardBrand.Unknown -> raw.length in 12..19
            else -> raw.length == 16
        }
        return lengthFits && passesLuhn(raw)
    }

    /**
     * A card stays valid through the last day of its expiry month. Two-digit years count from 2000.
     */
    internal fun isExpiryInFuture(month: Int, year: Int): Boolean {
        if (month !in 1..12) return false
        val fullYear = if (year < 100) 2000 + year else year
        val now = Calendar.getInstance()
        val thisYear = now.get(Calendar.YEAR)
        return fullYear > thisYear || fullYear == thisYear && month >= now.get(Calendar.MONTH) + 1
    }

    internal fun isValidCvc(cvc: String?, brand: CardBrand): Boolean =
        cvc != null && cvc.all { it.isDigit() } && cvc.length == if (brand == CardBrand.AmericanExpress) 4 else 3

    private fun digitsOf(cardNumber: String?): String = cardNumber.orEmpty().filter { it.isDigit() }

    private fun passesLuhn(digits: String): Boolean =
        digits.reversed().mapIndexed { index, c ->
            val d = c - '0'
            if (index % 2 == 1) (d * 2).let { if (it > 9) it - 9 else it } else d
        }.sum() % 10 == 0
}
