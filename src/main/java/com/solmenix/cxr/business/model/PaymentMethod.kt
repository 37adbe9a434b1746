/*
 * Holds a payment method identifier, serialized as a single "id" JSON field.
 */
package com.solmenix.cxr.business.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PaymentMethod(@Json(name = "id") val id: String)
