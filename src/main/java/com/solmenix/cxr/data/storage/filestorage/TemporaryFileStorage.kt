/*
 * Resolves names against the app's cache directory, which Android may clear when storage runs low.
 */
package com.solmenix.cxr.data.storage.filestorage

import android.content.Context
import java.io.File

internal class TemporaryFileStorage :
    BaseFileStorage() {
    override fun file(
        fileName: String,
        context: Context
    ): File = File(context.cacheDir, fileName)
}
