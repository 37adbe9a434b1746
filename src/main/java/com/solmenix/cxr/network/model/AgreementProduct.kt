/*
 * Names a product and lists its meter points. displayName is declared non-null, while meterPoints
 * may be null.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AgreementProduct(
    @Json(name = "displayName") val displayName: String,
    @Json(name = "meterPoints") val meterPoints: List<AgreementMeterPoint>?,
)
