/*
 * Holds the refer-a-friend config as text, image, terms and referral strings, all required.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ReferAFriendConfigResponse(
    val text: String,
    val image: String,
    val termsAndConditions: String,
    val referral: String
)
