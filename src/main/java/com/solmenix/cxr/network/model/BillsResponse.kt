/*
 * Holds the list decoded from a JSON object's "results" field.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BillsResponse(
    @Json(name = "results") val results: List<Bill>
)
