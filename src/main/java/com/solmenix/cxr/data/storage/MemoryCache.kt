/*
 * Declares an untyped in-memory key/value cache that can be cleared.
 */
package com.solmenix.cxr.data.storage

interface MemoryCache {

    fun get(key: String): Any?
    fun put(key: String, value: Any?)
    fun clear()
}
