/*
 * Serves help contents from memory first, then from a stored JSON file, then from the network.
 * getHelp answers with a stored copy unless forceRefresh is set. A network answer replaces both
 * the memory copy and the file, and starts a background fetch of each subject's page, which
 * cachedWebpage later reads back. getHelpContent reads only stored data and makes no network call.
 */
package com.solmenix.cxr.data.repositories.help

import android.content.Context
import com.solmenix.cxr.data.storage.filestorage.FileStorage
import com.solmenix.cxr.network.NetworkManager
import com.solmenix.cxr.network.model.HelpContent
import com.solmenix.cxr.network.model.HelpSubject
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.retrofit.AppContentAPI
import com.solmenix.cxr.utils.JsonParser
import com.squareup.moshi.Types
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * Loads the help contents and keeps them, with the page of every subject, in [documentStorage],
 * so help can be read offline. Without forceRefresh a stored copy is answered first.
 */
class StandardHelpRepository(
    private val networkManager: NetworkManager,
    private val appContentAPI: AppContentAPI,
    private val documentStorage: FileStorage
) : HelpRepository {
    private val helpFile = "help-contents.json"
    /**
     * Moshi needs the full List<HelpContent> type to read and write the file.
     */
    private val listType = Types.newParameterizedType(List::class.java, HelpContent::class.java)
    private val pageClient = OkHttpClient()
    /**
     * Memory copy, filled by a network answer or by the first successful read of the file.
     */
    private var helpContents: List<HelpContent>? = null

    override fun getHelp(context: Context, forceRefresh: Boolean, success: (helpContent: List<HelpContent>) -> Unit, failure: (error: SolmenixError) -> Unit) {
        // Read before the branch, so the failure callback can still fall back to it.
        val stored = storedHelp(context)
        if (!forceRefresh && stored != null) {
            success(stored)
            return
        }
        networkManager.enqueue(appContentAPI.getHelp(), { contents ->
            helpContents = contents
            documentStorage.saveToFile(JsonParser.moshi.adapter<List<HelpContent>>(listType).toJson(contents), helpFile, context)
            // Pages of both subjects and related subjects are fetched; each fetch runs on its own,
            // and success is called without waiting for any of them.
            contents.flatMap { (it.subjects ?: emptyList()) + (it.relatedSubjects ?: emptyList()) }
                .forEach { cachePage(it, context) }
            success(contents)
        }, { error ->
            // Offline, the stored copy still serves.
            if (stored != null) success(stored) else failure(error)
        })
    }

    override fun getHelpContent(helpContentId: Int, context: Context): HelpContent? =
        storedHelp(context)?.find { it.ids.contains(helpContentId) }

    override fun cachedWebpage(subject: HelpSubject, context: Context): String =
        subject.url?.let { documentStorage.readFromFile(pageFile(it), context) } ?: ""

    private fun storedHelp(context: Context): List<HelpContent>? = helpContents
        ?: documentStorage.readFromFile(helpFile, context)
            ?.let { JsonParser.fromJson<List<HelpContent>>(it, listType) }
            ?.also { helpContents = it }

    private fun cachePage(subject: HelpSubject, context: Context) {
        val url = subject.url ?: return
        pageClient.newCall(Request.Builder().url(url).build()).enqueue(object : Callback {
            // A failed page fetch is dropped, and cachedWebpage then gives an empty string for
            // that subject.
            override fun onFailure(call: Call, e: IOException) {}

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (it.isSuccessful) {
                        it.body?.string()?.let { page -> documentStorage.saveToFile(page, pageFile(url), context) }
                    }
                }
            }
        })
    }

    /**
     * Named from the URL's hash code, so cachePage and cachedWebpage find the same file for the
     * same URL.
     */
    private fun pageFile(url: String) = "help-page-${url.hashCode()}.html"
}
