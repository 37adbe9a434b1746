/*
 * Base error for payment failures. It carries a message plus a status, code and type, which
 * default to payment_error, 0 and payment_error when not given. It is Parcelable and implements
 * SolmenixError. It is open, and subclasses such as PaymentMethodError preset all four fields.
 */
package com.solmenix.cxr.network.model

import android.os.Parcelable
import com.squareup.moshi.JsonClass
import kotlinx.android.parcel.Parcelize

@Parcelize
@JsonClass(generateAdapter = true)
open class PaymentError(
    override val message: String,
    override val status: String? = "payment_error",
    override val code: Int? = 0,
    override val type: String = "payment_error"
) : SolmenixError, Parcelable {

    /**
     * Pairs each decline or failure string with a string resource id, so a matching value can be
     * shown as localized text.
     */
    enum class Type(val value: String, val resId: Int) {

        INSUFFICIENT_FUNDS(
            "insufficient_funds",
            com.solmenix.cxr.R.string.stripe_error_insufficient_funds
        ),
        GENERIC_DECLINE(
            "generic_decline",
            com.solmenix.cxr.R.string.stripe_error_card_declined
        ),
        FAILED_TO_CONFIRM(
            "failed_to_confirm_payment",
            com.solmenix.cxr.R.string.payment_failure_failed_to_confirm
        ),
        INCORRECT_CVC("incorrect_cvc", com.solmenix.cxr.R.string.stripe_error_security_code_incorrect),
        EXPIRED_CARD(
            "expired_card",
            com.solmenix.cxr.R.string.stripe_error_card_expired
        );
    }
}
