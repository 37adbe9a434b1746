/*
 * Wraps a JSON object whose single required key, results, holds a list of T.
 */
package com.solmenix.cxr.business.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ResultsListResponse<T>(
    @Json(name = "results")
    val results: List<T>
)
