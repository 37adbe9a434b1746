/*
 * Keeps strings in files placed by each subclass's file(). hasFile adds an age check, reads give
 * null on any failure, and saves create missing directories and print errors rather than throw.
 */
package com.solmenix.cxr.data.storage.filestorage

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Date

internal abstract class BaseFileStorage :
    FileStorage {
    abstract fun file(fileName: String, context: Context): File

    override fun hasFile(
        fileName: String,
        context: Context,
        expiryTime: Long
    ): Boolean {
        val file = file(fileName, context)
        return file.exists() && !hasFileExpired(file, expiryTime)
    }

    override fun readFromFile(
        fileName: String,
        context: Context
    ): String? = try {
        FileInputStream(file(fileName, context))
            .use { String(it.readBytes()) }
    } catch (e: Exception) {
        null
    }

    override fun saveToFile(
        contents: String,
        fileName: String,
        context: Context
    ) {
        try {
            val file = file(fileName, context)
            if (!file.exists()) {
                // A new file inside a missing subdirectory needs its parent directories made
                // before createNewFile.
                if (file.parentFile?.exists() == false) {
                    file.parentFile?.mkdirs()
                }
                file.createNewFile()
            }
            // Overwrites any earlier contents, using the same default charset that readFromFile
            // decodes with.
            FileOutputStream(file).use { it.write(contents.toByteArray()) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun deleteFile(
        fileName: String,
        context: Context
    ): Boolean = file(fileName, context).delete()

    /**
     * An expiry of 0 or less never expires. With 60000, a file last modified over a minute ago
     * counts as expired.
     */
    private fun hasFileExpired(
        file: File,
        expiryTime: Long
    ): Boolean = expiryTime > 0 && file.lastModified() < (Date().time - expiryTime)
}
