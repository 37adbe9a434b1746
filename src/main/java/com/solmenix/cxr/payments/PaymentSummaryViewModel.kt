/*
 * Fetches the active account once at construction, bypassing the cache, and reports success
 * through loadedAccount; a failure is ignored, so loadedAccount stays false.
 */
package com.solmenix.cxr.payments

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.solmenix.cxr.business.model.DetailedAccount
import com.solmenix.cxr.presentation.interactors.AccountsInteractor

class PaymentSummaryViewModel(accountsInteractor: AccountsInteractor) : ViewModel() {

    private var detailedAccount: DetailedAccount? = null
    var loadedAccount = MutableLiveData(false)

    init {
        accountsInteractor.activeAccount(
            useCache = false,
            complete = {
                detailedAccount = it
                loadedAccount.postValue(true)
            },
            failure = {}
        )
    }

    /**
     * Prefers accountAddress, then the full billing address, else a single space, which is also
     * what it returns until loading succeeds.
     */
    val supplyAddress: String
        get() = detailedAccount?.accountAddress ?: detailedAccount?.displayBillingAddress?.getFullAddress()
        ?: " "
}
