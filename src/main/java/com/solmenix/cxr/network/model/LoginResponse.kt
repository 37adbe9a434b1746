/*
 * Login response body carrying two required strings, access and refresh, under keys of the same
 * names.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LoginResponse(
    @Json(name = "access")
    val access: String,
    @Json(name = "refresh")
    val refresh: String
)
