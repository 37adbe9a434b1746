/*
 * Help entry decoded from JSON, where imagesrc_sm becomes smallImage and emergency becomes
 * isEmergency, false when absent; being Serializable, it can go through Java serialization.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
data class HelpContent(
    @Json(name = "name")
    val name: String,
    @Json(name = "imagesrc_sm")
    val smallImage: String,
    @Json(name = "emergency")
    val isEmergency: Boolean = false,
    @Json(name = "ids")
    val ids: List<Int>,
    @Json(name = "subjects")
    val subjects: List<HelpSubject>?,
    @Json(name = "relatedSubjects")
    val relatedSubjects: List<HelpSubject>?,
) : Serializable
