/*
 * Fixes every PaymentError field to constant values for an invalid payment method, with code 2,
 * and takes no arguments.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonClass
import kotlinx.android.parcel.Parcelize

@Parcelize
@JsonClass(generateAdapter = true)
class PaymentMethodError() : PaymentError(
    message = "The payment method used was invalid.",
    status = "bad_payment_method",
    code = 2,
    type = "payment_method_error")
