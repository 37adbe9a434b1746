/*
 * Fetches the refer-a-friend configuration and per-customer details, checking the network
 * manager's cache before sending anything. Both methods build the API call first so that its
 * request URL can serve as the cache key. When nothing usable is cached, they enqueue that same
 * call.
 */
package com.solmenix.cxr.data.repositories.spreadtheword

import com.solmenix.cxr.data.repositories.RepositoryError
import com.solmenix.cxr.network.NetworkManager
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.SolmenixResponse
import com.solmenix.cxr.network.model.ReferAFriendConfigResponse
import com.solmenix.cxr.network.model.ReferAFriendResponse
import com.solmenix.cxr.network.retrofit.SolmenixAPI

class StandardSpreadTheWordRepository(
    private val solmenixAPI: SolmenixAPI,
    private val networkManager: NetworkManager
) : SpreadTheWordRepository {

    override fun getReferAFriendConfig(
        success: (referAFriendConfig: ReferAFriendConfigResponse) -> Unit,
        failure: (error: SolmenixError) -> Unit
    ) {
        val request = solmenixAPI.getReferAFriendConfig()

        (networkManager.cachedResponse(request.request().url.toString()) as? ReferAFriendConfigResponse)?.let {
            success(it)
        } ?: run {
            networkManager.enqueue(request, success, failure)
        }
    }

    override fun getReferAFriend(
        customerId: String,
        ignoreCache: Boolean,
        success: (referAFriend: ReferAFriendResponse) -> Unit,
        failure: (error: SolmenixError) -> Unit
    ) {
        val request = solmenixAPI.getReferAFriend(customerId)

        // success receives the unwrapped data; a response without data is a failure.
        val onResponse: (SolmenixResponse<ReferAFriendResponse>) -> Unit = { response ->
            response.data?.let { data ->
                success(data)
            } ?: failure(RepositoryError.BAD_DATA_ERROR)
        }

        // A local function, so the forced path and the cache-miss path enqueue the same request
        // with the same handlers.
        fun networkCall() = networkManager.enqueue(request, onResponse, failure)

        // When ignoreCache is true, the cache lookup is skipped entirely, so any cached response
        // is disregarded.
        if (ignoreCache) {
            networkCall()
        } else {
            // A cached response is used as is; the network is only asked when nothing is cached
            @Suppress("UNCHECKED_CAST")
            (networkManager.cachedResponse(request.request().url.toString())
                    as? SolmenixResponse<ReferAFriendResponse>)?.let(onResponse)
                ?: networkCall()
        }

    }

}
