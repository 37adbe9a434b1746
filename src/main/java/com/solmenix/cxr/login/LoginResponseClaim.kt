/*
 * Holds the customer id carried in the JWT's data claim.
 */
package com.solmenix.cxr.login

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LoginResponseClaim(
    val customerId: String
)
