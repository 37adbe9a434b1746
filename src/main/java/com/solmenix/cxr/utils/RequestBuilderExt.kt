package com.solmenix.cxr.utils

import okhttp3.Request

/**
 * Adds the Authorization header with the access token to the request
 *
 * @param token the access token to apply.
 * @return the request Builder
 */

inline fun Request.Builder.setAccessToken(token: String) = this.header("Authorization", token)
