package com.solmenix.cxr.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.Serializable

/**
 * 协助主题
 */
@JsonClass(generateAdapter = true)
data class HelpSubject(
    @Json(name = "name")
    val name: String?,
    @Json(name = "url")
    val url: String?
) : Serializable
