/*
 * Form-encoded Retrofit calls to the older auth endpoints: one checks the migration status for an
 * access token, the other signs in with a username and password, and both request JSON through the
 * Accept header.
 */
package com.solmenix.cxr.network.retrofit

import com.solmenix.cxr.network.model.LegacyTokenResponse
import com.solmenix.cxr.network.model.MigrationStatusResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Headers
import retrofit2.http.POST

interface LegacyAuthenticationAPI {

    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("/api/ezx/v1/migratedstatus")
    fun migrationStatus(@Field("access_token") accessToken: String): Call<MigrationStatusResponse>

    /**
     * Callers need only pass username and password, because the Kotlin default arguments fill in
     * the grant type, client id and client secret, so all five form fields are sent.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("/api/ezx/v1/token")
    fun signIn(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("grant_type") grantType: String = "password",
        @Field("client_id") clientId: String = "CLIENT_ID_PLACEHOLDER",
        @Field("client_secret") clientSecret: String = "CLIENT_SECRET_PLACEHOLDER"
    ): Call<LegacyTokenResponse>
}
