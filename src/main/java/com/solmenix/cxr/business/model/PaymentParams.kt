/*
 * Payment body holding an amount and a method. Currency and client label take defaults when
 * omitted.
 */
package com.solmenix.cxr.business.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PaymentParams(
    @Json(name = "amount")val amount: Int,
    @Json(name = "method") val method: PaymentMethod,
    @Json(name = "currency")val currency: String = "GBP",
    @Json(name = "paymentClient")val paymentClient: String = "OA - Android"
)
