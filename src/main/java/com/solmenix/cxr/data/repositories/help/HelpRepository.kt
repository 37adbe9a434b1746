/*
 * Contract for loading help content through success and failure callbacks, looking up one item by
 * id, and getting a cached webpage string for a subject.
 */
package com.solmenix.cxr.data.repositories.help

import android.content.Context
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.HelpContent
import com.solmenix.cxr.network.model.HelpSubject

interface HelpRepository {
    fun getHelp(context: Context, forceRefresh: Boolean, success: (helpContent: List<HelpContent>) -> Unit, failure: (error: SolmenixError) -> Unit)
    fun getHelpContent(helpContentId: Int, context: Context): HelpContent?
    fun cachedWebpage(subject: HelpSubject, context: Context): String
}
