/*
 * Postal address read by Moshi, which maps lowercase JSON keys such as "addressline1" and
 * "posttown" to these properties.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Every field is nullable, so a missing key or a JSON null just leaves that property null.
 */
@JsonClass(generateAdapter = true)
data class Address(
  @Json(name = "addressline1") val addressLineOne: String?,
  @Json(name = "summaryline") val summaryLine: String?,
  @Json(name = "number") val number: String?,
  @Json(name = "premise") val premise: String?,
  @Json(name = "street") val street: String?,
  @Json(name = "posttown") val postTown: String?,
  @Json(name = "county") val county: String?,
  @Json(name = "postcode") val postcode: String?
)
