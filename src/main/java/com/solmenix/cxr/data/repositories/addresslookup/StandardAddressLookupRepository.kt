package com.solmenix.cxr.data.repositories.addresslookup

import com.solmenix.cxr.data.repositories.RepositoryError
import com.solmenix.cxr.network.NetworkManager
import com.solmenix.cxr.network.model.Address
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.retrofit.SolmenixAPI

/**
 * Null response data is reported as BAD_DATA_ERROR, so success only ever receives a non-null list.
 * Request failures go straight to the caller's failure listener.
 */
class StandardAddressLookupRepository(
    val networkManager: NetworkManager,
    val solmenixAPI: SolmenixAPI
) : AddressLookupRepository {

    /**
     * Find addresses by postcode
     * @param postcode The postcode of the address
     * @param success The success listener
     * @param failure The failure listener
     */
    override fun lookupAddress(
        postcode: String,
        success: (List<Address>) -> Unit,
        failure: (SolmenixError) -> Unit
    ) {
        networkManager.enqueue(
            solmenixAPI.addressLookup(postcode = postcode),
            { response ->
                response.data?.apply { success(this) } ?: failure(RepositoryError.BAD_DATA_ERROR)
            },
            failure
        )
    }
}
