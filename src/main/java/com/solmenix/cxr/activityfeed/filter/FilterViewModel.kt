/*
 * Chooses which feed filters to offer for an account type and remembers the last list it handed
 * out.
 */
package com.solmenix.cxr.activityfeed.filter

import androidx.lifecycle.ViewModel

import com.solmenix.cxr.accounts.AccountType

class FilterViewModel: ViewModel() {

    private val spaygFilters = listOf(FeedFilter.PAYMENTS, FeedFilter.TOP_UPS, FeedFilter.TU_GAS, FeedFilter.TU_ELEC, FeedFilter.REFUNDS, FeedFilter.OTHER)
    private val standardFilters = listOf(FeedFilter.BILL, FeedFilter.METER_READS, FeedFilter.MR_GAS, FeedFilter.MR_ELECTRICITY, FeedFilter.PAYMENTS, FeedFilter.OTHER)


    /**
     * Empty until getFilters runs, then the list it last returned.
     */
    private var currentFilters: List<FeedFilter> = listOf()

    fun getFilters(accountType: AccountType): List<FeedFilter> {
        // Only SPAYG gets the top-up list; any other account type gets the standard one.
        val filters = if (accountType == AccountType.SPAYG) {
            spaygFilters
        } else {
            standardFilters
        }
        currentFilters = filters
        return filters
    }


}
