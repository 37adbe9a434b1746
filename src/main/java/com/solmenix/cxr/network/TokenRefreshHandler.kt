/*
 * Makes concurrent callers share one token refresh. The first caller holds the lock and makes a
 * synchronous refresh call, storing the response and any I/O error in volatile fields; callers
 * arriving meanwhile block on the lock and then read those same fields.
 */
package com.solmenix.cxr.network

import com.solmenix.cxr.data.storage.UserPreferences
import com.solmenix.cxr.network.model.SolmenixResponse
import com.solmenix.cxr.network.model.TokenRefreshResponse
import com.solmenix.cxr.network.retrofit.AuthenticationAPI

import java.io.IOException
import java.util.concurrent.locks.ReentrantLock

import timber.log.Timber

/**
 * Refreshes the access token; callers arriving while a refresh is in progress wait for it
 * and receive its result.
 */
open class TokenRefreshHandler(private val userPreferences: UserPreferences, private val authenticationAPI: AuthenticationAPI) {

    /**
     * Shared result of the latest refresh; null when stored credentials are missing or the
     * response had no body, as with an error status.
     */
    @Volatile private var refreshTokenResponse: SolmenixResponse<TokenRefreshResponse>? = null
    @Volatile private var refreshIOError: IOException? = null
    private val refreshTokenLock = ReentrantLock()

    @Throws(IOException::class)
    open fun refreshToken():SolmenixResponse<TokenRefreshResponse>? {
        // tryLock does not wait: the thread that gets the lock runs the refresh and all others
        // wait below. A caller arriving after a refresh has finished gets the lock and starts a
        // new one.
        if(refreshTokenLock.tryLock()) {
            try {
                Timber.d("refreshing token")
                this.refreshIOError = null
                val userID = userPreferences.userId
                val currentAccessToken = userPreferences.accessToken
                val refreshToken = userPreferences.refreshToken
                if(null != userID && null != currentAccessToken && null != refreshToken) {
                    this.refreshTokenResponse = null
                    val requestBody = mapOf("refresh" to refreshToken)
                    val call = authenticationAPI.refreshToken(userID, currentAccessToken, requestBody)
                    this.refreshTokenResponse = try {
                        call.execute().body()
                    } catch (e: IOException) {
                        this.refreshIOError = e
                        throw e
                    }
                    // Saves only when both tokens are present; otherwise the stored pair is left
                    // unchanged.
                    this.refreshTokenResponse?.data?.access?.let { newAccessToken ->
                        this.refreshTokenResponse?.data?.refresh?.let { newRefreshToken ->
                            userPreferences.setAccessTokens(newAccessToken, newRefreshToken)
                        }
                    }
                } else {
                    this.refreshTokenResponse = null
                }
            } finally {
                refreshTokenLock.unlock()
            }
        } else {
            Timber.d("waiting for existing refresh token to finish")
            // Locking and then unlocking at once just blocks until the running refresh ends, after
            // which the shared fields are read.
            refreshTokenLock.lock()
            refreshTokenLock.unlock()
            // A refresh cut off by an I/O error fails its waiters the same way, without logout.
            this.refreshIOError?.let { throw IOException("token refresh failed", it) }
        }
        return this.refreshTokenResponse
    }
}
