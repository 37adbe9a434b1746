/*
 * Holds one agreement read from JSON. Each property maps to the key in its Json annotation, and
 * all are nullable, so absent keys become null.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
data class Agreement(
    @Json(name = "id") val id: String?,
    @Json(name = "displayNumber") val displayNumber: String?,
    @Json(name = "fromDate") val fromDate: Date?,
    @Json(name = "toDate") val toDate: Date?,
    @Json(name = "fuelType") val fuelType: String?,
    @Json(name = "products") val products: List<AgreementProduct>?,
    @Json(name = "cancelled") val isCancelled: Boolean?,
)
