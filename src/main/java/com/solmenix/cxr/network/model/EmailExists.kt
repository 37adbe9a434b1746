/*
 * Holds the one boolean reply field read from the JSON key emailExists.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EmailExists(
    @Json(name = "emailExists")
    val emailExists: Boolean,
)
