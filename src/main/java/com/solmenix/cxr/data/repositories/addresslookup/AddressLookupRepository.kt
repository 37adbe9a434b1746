package com.solmenix.cxr.data.repositories.addresslookup

import com.solmenix.cxr.network.model.Address
import com.solmenix.cxr.network.model.SolmenixError

/**
 * Address lookup operations
 */
interface AddressLookupRepository {

    /**
     * Find addresses by postcode
     * @param postcode The postcode of the address
     * @param success The success listener
     * @param failure The failure listener
     */
    fun lookupAddress(
        postcode: String,
        success: (List<Address>) -> Unit,
        failure: (SolmenixError) -> Unit
    )
}
