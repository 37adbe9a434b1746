/*
 * Loads the customer's accounts through the interactor, allowing cached results, and publishes
 * them with a loading flag and one-shot error events. When showOnlyAccountType is set, only
 * matching accounts that are not ceased are kept. Otherwise every account is sorted by status.
 * Choosing an account writes it to the customer repository, which also supplies the active account
 * id.
 */
package com.solmenix.cxr.accounts

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.solmenix.cxr.business.model.DetailedAccount
import com.solmenix.cxr.data.repositories.customer.CustomerRepository
import com.solmenix.cxr.network.model.Account
import com.solmenix.cxr.network.model.AccountStatus
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.isCeased
import com.solmenix.cxr.presentation.interactors.AccountsInteractor
import com.solmenix.cxr.utils.SingleLiveEvent
import kotlin.comparisons.compareBy

class AccountSelectionViewModel(
    private val customerRepository: CustomerRepository,
    private val accountsInteractor: AccountsInteractor
) : ViewModel() {

    var data = MutableLiveData<List<DetailedAccount>>()
    var isLoading = MutableLiveData(false)
    var accountsError = SingleLiveEvent<SolmenixError?>()
    var canCancelWithoutSelection = false
    /**
     * Read inside the completion callback, so it must be set before results arrive.
     */
    var showOnlyAccountType: AccountType? = null

    fun loadData() {
        // postValue lets the callbacks run off the main thread; observers get the values later on
        // the main thread.
        this.isLoading.postValue(true)
        // A filtered list keeps the interactor's order. compareBy puts false before true on each
        // key in turn, and sortedWith is stable. Example: [ceased A that is not long-closed,
        // active B] becomes [B, A].
        this.accountsInteractor.accounts(
            useCache = true,
            complete = {
                this.data.postValue(
                    this.showOnlyAccountType
                        ?.let { filterType ->
                            it.filter { account ->
                                account.accountType == filterType && !account.status.isCeased()
                            }
                        }
                        // Without a filter, ceased accounts go last and long-closed ones after those
                        ?: it
                            .sortedWith(
                                compareBy(
                                    { it.status.isCeased() },
                                    { it.status == AccountStatus.LONG_CLOSED }
                                )
                            )
                )
                this.isLoading.postValue(false)
            },
            failure = {
                this.accountsError.postValue(it)
                this.isLoading.postValue(false)
            })
    }

    fun setAccount(account: Account) {
        this.customerRepository.setAccount(account)
    }

    fun activeAccountId(): String? {
        return customerRepository.accountId
    }
}
