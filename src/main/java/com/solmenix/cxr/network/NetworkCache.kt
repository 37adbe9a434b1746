/*
 * URL-keyed response cache; entries default to 300,000 ms (five minutes).
 */
package com.solmenix.cxr.network

interface NetworkCache {
    operator fun get(url: String): Any?
    fun put(url: String, value: Any, maxAge: Long = 5 * 60 * 1000)
}
