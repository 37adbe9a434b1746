/*
 * Holds the results list, which must be present and non-null in the JSON.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AgreementMeterPointsResponse(
    @Json(name = "results") val results: List<MeterPoint>,
)
