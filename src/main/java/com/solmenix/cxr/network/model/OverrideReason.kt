/*
 * JSON model pairing an override type with a required code and an optional value.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class OverrideReason(
    @Json(name = "type") val type: OverrideTypes,
    @Json(name = "code") val code: String,
    @Json(name = "value") val value: String?,
) {
    companion object {
        /**
         * Uses the reason's value string as code and the message, which may be null, as value.
         */
        fun from(
            type: OverrideTypes,
            value: ReasonsValues,
            message: String?
        ): OverrideReason =
            OverrideReason(type, value.value, message)
    }
}
