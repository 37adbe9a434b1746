/*
 * Refer-a-friend result with a customerId and a code, both required strings.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ReferAFriendResponse(
    val customerId: String,
    val code: String
)
