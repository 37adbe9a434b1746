/*
 * Top-level submission body with payment details under "payment" and an optional "products" list
 * that defaults to null.
 */
package com.solmenix.cxr.business.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PaymentSubmissionRequest (
    @Json(name = "payment")val paymentParams: PaymentParams,
    @Json(name = "products")val productParams: List<ProductParams>? = null
)
