/*
 * Plain data holder for a JSON object with three required string fields.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CardContent(
    val name: String,
    val image: String,
    val url: String
)
