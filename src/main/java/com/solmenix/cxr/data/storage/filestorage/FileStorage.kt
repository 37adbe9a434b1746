/*
 * Contract for saving, reading, checking and deleting named string files. expiryTime defaults to
 * 0, which BaseFileStorage treats as no age limit.
 */
package com.solmenix.cxr.data.storage.filestorage

import android.content.Context

interface FileStorage {

    fun hasFile(fileName: String, context: Context, expiryTime: Long = 0): Boolean

    fun readFromFile(fileName: String, context: Context): String?

    fun saveToFile(contents: String, fileName: String, context: Context)

    fun deleteFile(fileName: String, context: Context): Boolean
}
