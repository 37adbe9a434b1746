/*
 * Implements KeyValueStorage over SecurePreferences, committing every change synchronously through
 * its editor.
 */
package com.solmenix.cxr.data.storage

import com.securepreferences.SecurePreferences

class SecureKeyValueStorage(
    private val securePreferences: SecurePreferences
) : KeyValueStorage {

    /**
     * Missing keys read as null for strings and false for booleans, so a stored false and an
     * absent key look the same.
     */
    override fun get(key: String): String? = securePreferences.getString(key, null)
    override fun getBoolean(key: String): Boolean = securePreferences.getBoolean(key, false)

    /**
     * All pairs go into one editor with a single commit, so the batch is written together rather
     * than one key at a time.
     */
    override fun put(keyValues: Map<String, String>) {
        val editor = securePreferences.edit()
        val result = keyValues.map { editor.putString(it.key, it.value) }
        editor.commit()
    }

    override fun put(key: String, value: String) {
        securePreferences.edit()
            .putString(key, value)
            .commit()
    }

    override fun put(key: String, value: Boolean) {
        securePreferences.edit()
            .putBoolean(key, value)
            .commit()
    }

    override fun remove(key: String) {
        securePreferences.edit()
            .remove(key)
            .commit()
    }

    override fun clear() {
        securePreferences.edit()
            .clear()
            .commit()
    }

}
