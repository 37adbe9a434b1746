package com.solmenix.cxr.data.repositories.appcontent

import com.solmenix.cxr.network.model.CardContent
import com.solmenix.cxr.network.model.SolmenixError

/**
 * App content operations
 */
interface AppContentRepository {

    /**
     * Get app content cards
     * @param useCache Whether to use cached entries
     * @param success The success listener
     * @param failure The failure listener
     */
    fun contentCards(
        useCache: Boolean,
        success: (List<CardContent>) -> Unit,
        failure: (SolmenixError) -> Unit
    )
}
