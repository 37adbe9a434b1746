/*
 * Adapts an Android LruCache of the given size to MemoryCache.
 */
package com.solmenix.cxr.data.storage

import android.util.LruCache

class StandardMemoryCache(size: Int) : MemoryCache {

    val cache = LruCache<String, Any>(size)

    override fun get(key: String): Any? = cache[key]
    /**
     * LruCache rejects null values, so putting null removes the key instead.
     */
    override fun put(key: String, value: Any?) {
        if (value == null) {
            cache.remove(key)
        } else {
            cache.put(key, value)
        }
    }

    override fun clear() {
        cache.evictAll()
    }

}
