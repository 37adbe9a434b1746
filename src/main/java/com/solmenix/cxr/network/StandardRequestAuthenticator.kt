package com.solmenix.cxr.network

import com.solmenix.cxr.CoordinatorManager
import com.solmenix.cxr.MainCoordinator
import com.solmenix.cxr.utils.setAccessToken

import java.io.IOException

import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

import timber.log.Timber

/**
 * Standard implementation of okhttp3.Authenticator - used to detect when a request fails due to
 * an expired auth token, then refresh the token and replay the request.
 */
class StandardRequestAuthenticator(
    private val coordinatorManager: CoordinatorManager,
    private val tokenRefreshHandler: TokenRefreshHandler
) : Authenticator {

    // Endpoint paths (regular expressions) for which a 401 response does not trigger a token refresh.
    private val nonAuthenticatedApis = arrayOf("/auth/v2/tokens", "/auth/v2/users/.*/email")

    @Throws(IOException::class)
    override fun authenticate(route: Route?, response: Response): Request? {

        Timber.e("authenticate called for ${response.request.url}, $route")
        Timber.e("access token used is ${if (response.request.header("Authorization") == null) "none" else "<redacted>"}")

        var newRequest: Request? = null
        // Patterns must match the whole encoded path, so "/auth/v2/users/abc/email" is ignored but
        // "/auth/v2/tokens/x" still triggers a refresh.
        if (response.code == 401 && endpointRequiresAuth(response.request.url.encodedPath)) {
            // only refresh token if this was a 401 failure on an endpoint that requires authentication
            Timber.d("authenticator: refreshing token")
            // Blocks this OkHttp thread until the refresh finishes, or until another thread's
            // refresh does.
            val refreshTokenResponse = tokenRefreshHandler.refreshToken()
            if (refreshTokenResponse?.isSuccessful == true) {
                Timber.d("authenticator: successfully refreshed token")
                val newToken = refreshTokenResponse.data?.access ?: ""
                // A successful refresh with no access token returns null, so the original 401 is
                // delivered without retry or logout.
                if (newToken.isNotEmpty()) {
                    val builder = response.request.newBuilder().setAccessToken(newToken)
                    Timber.d("RequestHeaders: New Auth Token (TokenAuthenticator) = <redacted>")
                    newRequest = builder.build()
                }
            } else {
                // A null result, including one caused by missing stored tokens, also logs the user
                // out.
                Timber.d("authenticator: failed to refresh token, logging out")
                val mainCoordinator =
                    coordinatorManager.fetchCoordinator(CoordinatorManager.CoordinatorType.MAIN) as MainCoordinator
                mainCoordinator.logoutUser()
            }
        } else {
            Timber.d("authenticator: not an unauthorized response, or endpoint ignored, doing nothing")
        }
        // Null tells OkHttp not to retry. Otherwise the request is replayed once with the new
        // token.
        return newRequest
    }
    private fun endpointRequiresAuth(endpointPath: String):Boolean {
        for(api:String in nonAuthenticatedApis) {
            if (endpointPath.matches(Regex(api))) {
                return false
            }
        }
        return true
    }
}
