/*
 * Holds one meter read for posting, with nullable meter and register ids, a Long value and
 * override reasons sent under the JSON key overrideReasons.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PostRead(
    @Json(name = "meterIndustryId") val meterIndustryId: String?,
    @Json(name = "registerIndustryId") val registerIndustryId: String?,
    @Json(name = "value") val value: Long?,
    @Json(name = "overrideReasons") val overrideReason: List<OverrideReason>?,
)
