/*
 * Moshi model of the agreements list response, in which results is required.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AgreementsResponse(
  @Json(name = "results")
  val results: List<Agreement>
)
