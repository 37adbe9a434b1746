/*
 * Holds reads grouped in nested lists; allReads flattens them in order on every access.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MeterPointReadsResponse(
    @Json(name = "results") val results: List<List<MeterPointRead>>
) {
    val allReads: List<MeterPointRead>
        get() = results.flatten()
}
