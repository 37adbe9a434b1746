/*
 * Downloads one PDF into a bills folder under the cache directory and reports either the saved
 * file or the error through DownloadPdfListener. Each call empties that folder first, so only the
 * latest download stays there.
 */
package com.solmenix.cxr.utils

import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.core.cause.ResumeFailedCause
import com.liulishuo.okdownload.core.listener.DownloadListener3
import java.io.File

open class DownloadHelper(private val cacheDirectory: File) {
    interface DownloadPdfListener {
        fun failed(error: Throwable)
        fun success(file: File)
    }

    open fun downloadPdf(url: String, listener: DownloadPdfListener) {
        val directory = File(cacheDirectory, "bills/")
        directory.deleteRecursively()
        directory.mkdirs()

        // The server response names the file, and callbacks are delivered on the UI thread.
        DownloadTask.Builder(url, directory)
            .setFilenameFromResponse(true)
            .setAutoCallbackToUIThread(true)
            .build()
            .enqueue(object : DownloadListener3() {
                // Progress and lifecycle events are ignored. Only completed and error reach the
                // listener.
                override fun warn(task: DownloadTask) { }
                override fun retry(task: DownloadTask, cause: ResumeFailedCause) { }
                override fun connected(task: DownloadTask, blockCount: Int, currentOffset: Long, totalLength: Long) { }
                override fun progress(task: DownloadTask, currentOffset: Long, totalLength: Long) { }
                override fun canceled(task: DownloadTask) { }
                override fun started(task: DownloadTask) { }

                override fun completed(task: DownloadTask) {
                    // If the task has no file, neither success nor failed is called.
                    task.file?.let{
                        listener.success(it) }
                }

                override fun error(task: DownloadTask, e: Exception) {
                    listener.failed(e)
                }
            })
    }
}
