/*
 * Declares callback-based lookups for the refer-a-friend configuration and for a customer's
 * refer-a-friend details; only the details call lets the caller bypass a cached response.
 */
package com.solmenix.cxr.data.repositories.spreadtheword

import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.ReferAFriendConfigResponse
import com.solmenix.cxr.network.model.ReferAFriendResponse

interface SpreadTheWordRepository {

    fun getReferAFriendConfig(
        success: (referAFriendConfig: ReferAFriendConfigResponse) -> Unit,
        failure: (error: SolmenixError) -> Unit
    )

    fun getReferAFriend(
        customerId: String,
        ignoreCache: Boolean,
        success: (referAFriend: ReferAFriendResponse) -> Unit,
        failure: (error: SolmenixError) -> Unit
    )

}
