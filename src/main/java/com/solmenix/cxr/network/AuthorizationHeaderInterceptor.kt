/*
 * Adds the saved access token to each outgoing request through setAccessToken before passing it on
 * down the chain, and leaves the request unchanged when no token is stored.
 */
package com.solmenix.cxr.network

import com.solmenix.cxr.data.storage.UserPreferences
import com.solmenix.cxr.utils.setAccessToken
import okhttp3.Interceptor
import okhttp3.Response
import timber.log.Timber
import java.io.IOException

class AuthorizationHeaderInterceptor(private val userPreferences: UserPreferences) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // A null token is mapped to an empty string, so null and empty are treated the same.
        val accessToken = userPreferences.accessToken ?: ""
        // Only whether a token is present is logged, never its value
        Timber.d("Access Token: %s", if (accessToken.isEmpty()) "none" else "set")
        val request = chain.request()
        val newRequest = if (accessToken.isEmpty()) request else request.newBuilder().setAccessToken(accessToken).build()
        return chain.proceed(newRequest)
    }
}
