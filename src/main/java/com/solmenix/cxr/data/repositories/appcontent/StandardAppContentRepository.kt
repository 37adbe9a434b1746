package com.solmenix.cxr.data.repositories.appcontent

import com.solmenix.cxr.network.NetworkManager
import com.solmenix.cxr.network.model.CardContent
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.retrofit.AppContentAPI

class StandardAppContentRepository(
    private val networkManager: NetworkManager,
    private val appContentAPI: AppContentAPI
) : AppContentRepository {

    /**
     * Get app content cards
     * @param useCache Whether to use cached entries
     * @param success The success listener
     * @param failure The failure listener
     */
    override fun contentCards(
        useCache: Boolean,
        success: (List<CardContent>) -> Unit,
        failure: (SolmenixError) -> Unit
    ) = appContentAPI.getCardContents().run {
        // The cached entry is keyed by this request's URL and used only if it casts to a list. A
        // missing or differently typed entry falls through to a network request.
        if (useCache) {
            (networkManager.cachedResponse(request().url.toString()) as? List<CardContent>)
                ?.let { success(it) } ?: networkManager.enqueue(this, success, failure)
        } else {
            networkManager.enqueue(this, success, failure)
        }
    }
}
