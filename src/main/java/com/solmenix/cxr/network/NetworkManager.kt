package com.solmenix.cxr.network

import com.solmenix.cxr.network.model.SolmenixError
import retrofit2.Call

/**
 * Requests without a body use the Call<Void> overload, whose success callback takes no argument.
 */
interface NetworkManager {
    // To test network connection before use
    fun testConnection()

    // To use the Cached data.
    fun cachedResponse(url: String): Any?

    // To execute a request
    fun <T>  enqueue(call: Call<T>, success: (T) -> Unit, failure: (SolmenixError) -> Unit)

    // To execute a request that returns nothing.
    fun enqueue(call: Call<Void>, success: () -> Unit, failure: (SolmenixError) -> Unit)
}
