/*
 * Wraps one nullable industryId string, read from the JSON key of that name.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AgreementMeterPoint(
    @Json(name = "industryId") val industryId: String?,
)
