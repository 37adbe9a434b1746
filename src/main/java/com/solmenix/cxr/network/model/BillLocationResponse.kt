/*
 * Holds the optional location string read from a bill location response.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BillLocationResponse(
        @Json(name = "location") val location: String?
)
