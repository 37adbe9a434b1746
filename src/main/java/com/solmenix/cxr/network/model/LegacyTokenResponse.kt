/*
 * Response body holding a single required access token, read from the access_token key.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LegacyTokenResponse(
    @Json(name = "access_token")
    val accessToken: String
)
