package com.solmenix.cxr.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date

/**
 * Only paperless, date, type and grossAmount are non-null. The JSON adapter rejects a bill where
 * any of them is missing or null.
 */
@JsonClass(generateAdapter = true)
data class Bill(
        @Json(name = "paperless") val paperless: Boolean,
        @Json(name = "date") val date: Date,
        @Json(name = "type") val type: String,
        @Json(name = "grossAmount") val grossAmount: Double,
        @Json(name = "netAmount") val netAmount: Double?,
        @Json(name = "displayNumber") val displayNumber: String?,
        @Json(name = "url") val url: String?,
        @Json(name = "periodFrom") val periodFrom: Date?,
        @Json(name = "periodTo") val periodTo: Date?,
        @Json(name = "dueDate") val dueDate: Date?,
        @Json(name = "isFinal") val isFinal: Boolean?
)
