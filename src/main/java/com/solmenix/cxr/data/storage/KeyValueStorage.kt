/*
 * Declares a string-keyed store of strings and booleans, with single and batch writes, key removal
 * and whole-store clearing.
 */
package com.solmenix.cxr.data.storage

interface KeyValueStorage {

    operator fun get(key: String): String?
    fun getBoolean(key: String): Boolean
    fun put(keyValues: Map<String, String>)
    fun put(key: String, value: String)
    fun put(key: String, value: Boolean)
    fun remove(key: String)
    fun clear()

}
