/*
 * Runs calls through a NetworkManager, optionally answering from its cache, keyed by the request
 * URL, before enqueuing.
 */
@file:JvmName("NetworkManagerKt")

package com.solmenix.cxr.network

import com.solmenix.cxr.network.model.SolmenixError
import retrofit2.Call

inline fun <reified T>  NetworkManager.execute(call: Call<T>, noinline success: (T) -> Unit, noinline failure: (SolmenixError) -> Unit, useCache: Boolean = false) {
    if (useCache) {
        // A cached value that is missing or not a T becomes null, so the call goes to the network
        // instead.
        val response = this.cachedResponse(call.request().url.toString()) as? T
        if (response != null) {
            success(response)
        } else {
            this.enqueue(call, success, failure)
        }
    } else {
        this.enqueue(call, success, failure)
    }
}

/**
 * Calls with no body never consult the cache.
 */
fun NetworkManager.execute(call: Call<Void>, success: () -> Unit, failure: (SolmenixError) -> Unit) {
    this.enqueue(call, success, failure)
}
