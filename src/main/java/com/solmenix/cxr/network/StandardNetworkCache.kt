/*
 * Wraps each value in MemoryCache with its store time and maxAge, and get returns only values
 * younger than maxAge.
 */
package com.solmenix.cxr.network

import com.solmenix.cxr.data.storage.MemoryCache
import java.util.Date

class StandardNetworkCache(
    private val memoryCache: MemoryCache
) : NetworkCache {

    data class CachedResponse(
        val response: Any,
        val date: Date,
        val maxAge: Long
    )

    override fun get(url: String): Any? {
        var response: Any? = memoryCache.get(url)

        /**
         * Non-CachedResponse values yield null; for example, stored at 1,000 with maxAge 300,000,
         * a read at 301,000 gives age 300,000, which is not below maxAge, so null. Expired entries
         * stay in memoryCache.
         */
        response = (response as? CachedResponse)
            ?.takeIf { (Date().time - it.date.time) < it.maxAge }

        return response?.response
    }

    override fun put(url: String, value: Any, maxAge: Long) {
        memoryCache.put(
            url,
            CachedResponse(
                response = value,
                date = Date(),
                maxAge = maxAge
            )
        )
    }
}
