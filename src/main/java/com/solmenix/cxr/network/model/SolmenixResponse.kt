/*
 * Pairs a payload with a status; isSuccessful holds only for exact, case-sensitive "success".
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SolmenixResponse<T>(
    @Json(name = "data")
    var data: T,
    @Json(name = "status")
    val status: String?
) {
    val isSuccessful: Boolean
        get() = "success" == status
}
