package com.solmenix.cxr.login

import android.util.Base64
import com.solmenix.cxr.utils.JsonParser
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.squareup.moshi.JsonDataException
import timber.log.Timber

@JsonClass(generateAdapter = true)
data class LoginJWT(
    @Json(name = "iss") val issuer: String, // identifies the principal that issued the JWT
    @Json(name = "sub") val subject: String, // what subject (user id)
    @Json(name = "scope") val scope: String, // scope of the JWT
    @Json(name = "jti") val jwtId: String, // unique identifier of the JWT
    @Json(name = "iat") val issuedAt: String, // issued at time
    @Json(name = "exp") val expiredAt: String, // expires time
    @Json(name = "data") val data: LoginResponseClaim, // customer id
) {
    companion object {
        /**
         * Decodes only the payload segment and never checks the signature. Returns null for a
         * token without exactly three parts or for a payload missing required claims.
         */
        fun fromToken(token: String): LoginJWT? {
            val splitToken = token.split(".")
            // A JWT is header.payload.signature, so any other count of dot-separated parts is
            // rejected.
            if (splitToken.size != 3) return null
            val serializedBody = splitToken[1]
            // Malformed Base64 makes decode throw IllegalArgumentException, which reaches the
            // caller.
            val body = Base64.decode(serializedBody, Base64.URL_SAFE)
            val decodedString = String(body, Charsets.UTF_8)
            // Only JsonDataException is turned into null. Other parse errors propagate.
            return try {
                JsonParser.moshi.adapter(LoginJWT::class.java).fromJson(decodedString)
            } catch (e: JsonDataException) {
                Timber.e("error parsing JSON for ${LoginJWT::class}, ${e.localizedMessage}")
                null
            }
        }
    }
}
