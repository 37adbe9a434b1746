/*
 * Resolves each file name against the app's internal files directory, Context.filesDir.
 */
package com.solmenix.cxr.data.storage.filestorage

import android.content.Context
import java.io.File

internal class InternalFileStorage :
    BaseFileStorage() {
    override fun file(
        fileName: String,
        context: Context
    ): File = File(context.filesDir, fileName)
}
