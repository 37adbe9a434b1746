/*
 * Moshi wrapper whose "results" JSON array becomes the non-null accounts list.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AccountsResponse(
  @Json(name = "results") val accounts: List<StandardAccount>
)
