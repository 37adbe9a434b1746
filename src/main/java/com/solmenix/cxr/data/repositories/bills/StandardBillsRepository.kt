/*
 * Fetches the signed-in account's bills, resolves bill PDF locations and passes PDF downloads to a
 * download helper. A bills request needs a customer id from user preferences and an active account
 * id; if either is missing, the failure listener is called and no request is made. All requests go
 * through the network manager. Unless the caller asks to ignore the cache, a bills response
 * already cached under the request URL is delivered without a new call.
 */
package com.solmenix.cxr.data.repositories.bills

import com.solmenix.cxr.data.repositories.RepositoryError
import com.solmenix.cxr.data.storage.UserPreferences
import com.solmenix.cxr.network.NetworkManager
import com.solmenix.cxr.network.model.BillsResponse
import com.solmenix.cxr.network.model.Bill
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.SolmenixResponse
import com.solmenix.cxr.network.retrofit.SolmenixAPI
import com.solmenix.cxr.utils.DownloadHelper

class StandardBillsRepository(
    val solmenixAPI: SolmenixAPI,
    val networkManager: NetworkManager,
    val userPreferences: UserPreferences,
    val downloadHelper: DownloadHelper
) : BillsRepository {

    /**
     * Get bills
     * @param success The success listener
     * @param failure The failure listener
     */
    override fun getBills(
        ignoreCache: Boolean,
        success: (List<Bill>) -> Unit,
        failure: (SolmenixError) -> Unit
    ) {
        val customerId = userPreferences.customerId
        val accountId = userPreferences.activeAccount.value?.id
        if (customerId != null && accountId != null) {
            solmenixAPI.getBills(
                customerId = customerId,
                accountId = accountId
            ).run {

                // Cached and fresh responses both pass through this handler. Null data is reported
                // as bad data; otherwise only the body's results list reaches the success
                // listener.
                val handleResponse: (SolmenixResponse<BillsResponse>) -> Unit = { response ->
                    response.data?.apply { success(results) } ?: failure(RepositoryError.BAD_DATA_ERROR)
                }

                fun execute() {
                    networkManager.enqueue(this, handleResponse, failure)
                }

                if (ignoreCache) {
                    execute()
                } else {
                    (networkManager.cachedResponse(request().url.toString()) as? SolmenixResponse<BillsResponse>)
                        ?.let { handleResponse(it) } ?: execute()
                }
            }
        } else {
            failure(RepositoryError.NOT_SIGNED_IN_ERROR)
        }
    }

    /**
     * Get a bill PDF location
     * @param location The location of the PDF
     * @param success The success listener
     * @param failure The failure listener
     */
    override fun getBillPdfLocation(
        location: String,
        success: (String) -> Unit,
        failure: (SolmenixError) -> Unit
    ) = solmenixAPI.getBillPdfLocation(location).run {
        // The cache is not consulted here. If the data or its location is null, the failure
        // listener receives a bad data error.
        networkManager.enqueue(
            this,
            { response ->
                response.data?.location?.let { success(it) } ?: failure(RepositoryError.BAD_DATA_ERROR)
            },
            failure
        )
    }

    /**
     * Download a bill PDF
     * @param location The location of the PDF
     * @param listener The success/failure listener for this event
     */
    override fun downloadBill(location: String, listener: DownloadHelper.DownloadPdfListener) {
        // Success and failure are reported through the listener rather than through separate
        // lambdas.
        downloadHelper.downloadPdf(location, listener)
    }
}
