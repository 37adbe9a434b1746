/*
 * Holds the access and refresh strings from a token refresh reply, both required.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(
    generateAdapter = true
)
data class TokenRefreshResponse(
    @Json(name = "access")
    val access: String,
    @Json(name = "refresh")
    val refresh: String
)
