/*
 * Holds the bill screen's state as LiveData and fills it from repository callbacks with postValue,
 * so results may arrive on any thread. Each load first sets either the loading or the refreshing
 * flag, starts a balance update from the active account, then fetches bills; success and failure
 * both clear the two flags. From init, and again on each resume() until pause(), it watches the
 * customer's active account and forces a fresh load whenever a different non-null account appears.
 */
package com.solmenix.cxr.bills.history

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.solmenix.cxr.accounts.AccountType
import com.solmenix.cxr.data.repositories.bills.BillsRepository
import com.solmenix.cxr.data.repositories.customer.CustomerRepository
import com.solmenix.cxr.data.repositories.help.HelpRepository
import com.solmenix.cxr.network.model.Account
import com.solmenix.cxr.network.model.Bill
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.presentation.interactors.AccountsInteractor

class BillsViewModel(
    private val customerRepository: CustomerRepository,
    private val billsRepository: BillsRepository,
    private val helpRepository: HelpRepository,
    private val accountsInteractor: AccountsInteractor
) : ViewModel() {

    var isLoading = MutableLiveData<Boolean>(false)
    var isRefreshing = MutableLiveData<Boolean>(false)
    var bills = MutableLiveData<List<Bill>>()
    val balance = MutableLiveData<Double>()
    var billsError = MutableLiveData<SolmenixError>()

    private var account: Account? = null

    private val activeAccountObserver = Observer<Account?> { newAccount ->
        if (account != newAccount && newAccount != null) {
            account = newAccount
            updateBills(true)
        }
    }

    init {
        resume()
    }

    fun resume() {
        customerRepository.accountLiveData.observeForever(activeAccountObserver)
    }

    fun pause() {
        customerRepository.accountLiveData.removeObserver(activeAccountObserver)
    }

    fun updateBills(ignoreCache: Boolean = false) {
        // With no bills yet the spinner flag is set; with, say, three bills already shown, the
        // swipe indicator is used instead.
        if (bills.value.isNullOrEmpty()) {
            isLoading.postValue(true)
        } else {
            isRefreshing.postValue(true)
        }

        // Runs alongside the bill fetch, and its failures post to the same billsError.
        updateAccounts()
        billsRepository.getBills(ignoreCache, { billsResponse ->
            bills.postValue(billsResponse)
            isLoading.postValue(false)
            isRefreshing.postValue(false)
        }, { error ->
            billsError.postValue(error)
            isLoading.postValue(false)
            isRefreshing.postValue(false)
        })
    }

    fun getHelpContent(context: Context) = helpRepository.getHelpContent(billsHelpId, context)

    private fun updateAccounts() {
        accountsInteractor.activeAccount(false, { nonNullActiveAccount ->
            val detailedAccount = nonNullActiveAccount.takeUnless { it.accountType == AccountType.SPAYG }
            balance.postValue(detailedAccount?.balance)
        }, { error ->
            billsError.postValue(error)
        })
    }

    companion object {
        const val billsHelpId = 1002
    }
}
