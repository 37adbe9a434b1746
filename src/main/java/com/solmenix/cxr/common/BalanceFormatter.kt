/*
 * Formats amounts as UK currency strings and as styled spannables, dropping the sign for balances.
 * formatAndStyleCurrency starts from formatCurrency, then sizes the part before the decimal point
 * and the part from it separately. The deprecated format instead adds a debit or credit suffix,
 * read through the application instance.
 */
package com.solmenix.cxr.common

import android.content.Context
import android.content.res.Resources
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.TextAppearanceSpan
import com.solmenix.cxr.SolmenixApplication
import com.solmenix.cxr.R
import com.solmenix.cxr.utils.sp2px
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs

class BalanceFormatter {

    companion object {

        /**
         * The sign is dropped, so -12.5 and 12.5 both give £12.50.
         */
        fun formatBalance(amount: Double): String {
            return formatCurrency(abs(amount))
        }

        /**
         * Locale.UK gives a pound sign, thousands grouping and two decimals, e.g. 1234.5 becomes
         * £1,234.50.
         */
        fun formatCurrency(amount: Double): String =
            NumberFormat.getCurrencyInstance(Locale.UK).format(amount)

        fun formatAndStyleBalance(
            amount: Double,
            context: Context,
            poundsFontSize: Float = 44f,
            penceFontSize: Float = 32f,
            applyPenceStyle: Boolean = false
        ): SpannableString {
            return formatAndStyleCurrency(abs(amount), context, poundsFontSize, penceFontSize, applyPenceStyle)
        }

        fun formatAndStyleCurrency(
            amount: Double,
            context: Context,
            poundsFontSize: Float = 44f,
            penceFontSize: Float = 32f,
            applyPenceStyle: Boolean = false
        ): SpannableString {
            val balance = formatCurrency(amount)
            // The UK currency format always has two decimals, so '.' is present and splits pounds
            // from pence, e.g. £12.50 gives index 3: "£12" gets the pounds size and ".50" the
            // pence size.
            val penceIndex = balance.indexOf('.')
            val spannableString = SpannableString(balance).apply {
                setSpan(
                    AbsoluteSizeSpan(Resources.getSystem().sp2px(poundsFontSize)),
                    0,
                    penceIndex,
                    0
                )
                // The optional style covers the same range as the pence size span set next, from
                // the decimal point to the end.
                if (applyPenceStyle)
                    setSpan(
                        TextAppearanceSpan(context, R.style.BillValue_Small),
                        penceIndex,
                        balance.length,
                        0
                    )
                setSpan(
                    AbsoluteSizeSpan(Resources.getSystem().sp2px(penceFontSize)),
                    penceIndex,
                    balance.length,
                    0
                )
            }
            return spannableString
        }

        /**
         * Positive balances are labelled in debit, negative ones in credit, and zero gets no
         * suffix; the leading space separates the label from the amount.
         */
        private fun determineSuffix(balanceAmount: Double, context: Context) = when {
            balanceAmount > 0 -> " ${context.getString(R.string.in_debit)}"
            balanceAmount < 0 -> " ${context.getString(R.string.in_credit)}"
            else -> ""
        }

        @Deprecated("use formatCurrency")
        fun format(
            balanceAmount: Double,
            appendSuffixIfApplicable: Boolean = true,
            prefixCurrency: Boolean = true
        ): String {
            val abs = abs(balanceAmount)
            // The suffix is judged on the signed amount while the printed amount is absolute, so
            // the sign survives only as text.
            val suffix = if (appendSuffixIfApplicable) {
                determineSuffix(
                    balanceAmount,
                    SolmenixApplication.instance
                )
            } else {
                ""
            }
            // Without the prefix, DecimalFormat("0.00") keeps two decimals and no grouping, e.g.
            // -1234.5 gives 1234.50 followed by the in-credit suffix.
            val currencyFormat =
                if (prefixCurrency) NumberFormat.getCurrencyInstance(Locale.UK) else DecimalFormat("0.00")

            return currencyFormat.format(abs) + suffix
        }

    }

}
