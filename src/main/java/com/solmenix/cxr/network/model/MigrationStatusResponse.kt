/*
 * Response body holding a single required integer, read from the key migratedStatus.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MigrationStatusResponse(
    @Json(name = "migratedStatus")
    val migratedStatus: Int
)
