/*
 * A single Retrofit call for a user's tokens: the user id fills the path, the current access token
 * goes verbatim into the Authorization header, and the map becomes the request body.
 */
package com.solmenix.cxr.network.retrofit

import com.solmenix.cxr.network.model.SolmenixResponse
import com.solmenix.cxr.network.model.TokenRefreshResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface AuthenticationAPI {
    @POST("/auth/v2/users/{userId}/tokens")
    fun refreshToken(
        @Path("userId") userId: String,
        @Header("Authorization") currentAccessToken: String,
        @Body params: Map<String, String>
    ): Call<SolmenixResponse<TokenRefreshResponse>>
}
