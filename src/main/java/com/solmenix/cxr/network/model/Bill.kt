/*
 * Serializable Moshi model of a bill in which paperless, date, type and grossAmount are required
 * and every other field may be null. Moshi has no built-in Date adapter, so the Moshi instance
 * must supply one for the Date fields.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.Serializable
import java.util.Date

@JsonClass(generateAdapter = true)
data class Bill(
  @Json(name = "paperless")
  val paperless: Boolean,
  @Json(name = "date")
  val date: Date,
  @Json(name = "type")
  val type: String,
  @Json(name = "grossAmount")
  val grossAmount: Double,
  @Json(name = "netAmount")
  val netAmount: Double?,
  @Json(name = "displayNumber")
  val displayNumber: String?,
  @Json(name = "url")
  val url: String?,
  @Json(name = "periodFrom")
  val periodFrom: Date?,
  @Json(name = "periodTo")
  val periodTo: Date?,
  @Json(name = "dueDate")
  val dueDate: Date?,
  @Json(name = "isFinal")
  val isFinal: Boolean?,
) : Serializable
