/*
 * The JSON shape of one product, read and written by ProductParamsJsonAdapter. Every field except
 * name is required, and data holds arbitrary values keyed by string.
 */
package com.solmenix.cxr.business.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ProductParams(
    @Json(name = "amount")
    val amount: Int,
    @Json(name = "quantity")
    val quantity: Int,
    @Json(name = "name")
    val name: String? = null,
    @Json(name = "code")
    val code: String,
    @Json(name = "signature")
    val signature: String,
    @Json(name = "data")
    val data: Map<String, Any>,
)
