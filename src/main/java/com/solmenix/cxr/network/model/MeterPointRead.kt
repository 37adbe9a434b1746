/*
 * Describes a single meter read, which Moshi maps from JSON by the exact names in each @Json
 * annotation; every property is non-null, including the three Date fields.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date

/**
 * The generated adapter fails parsing if any of these thirteen keys is missing or null.
 */
@JsonClass(generateAdapter = true)
data class MeterPointRead(
    @Json(name = "id") val id: String,
    @Json(name = "date") val date: Date,
    @Json(name = "createdAt") val createdAt: Date,
    @Json(name = "updatedAt") val updatedAt: Date,
    @Json(name = "source") val source: String,
    @Json(name = "value") val value: Int,
    @Json(name = "quality") val quality: String,
    @Json(name = "sequenceType") val sequenceType: String,
    @Json(name = "meterIndustryId") val meterIndustryId: String,
    @Json(name = "status") val status: String,
    @Json(name = "accountId") val accountId: String,
    @Json(name = "agreementId") val agreementId: String,
    @Json(name = "meterPointIndustryId") val meterPointIndustryId: String,
)
