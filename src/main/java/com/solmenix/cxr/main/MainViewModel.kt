/*
 * Turns each emission of the repository's account LiveData into screen state. Every emission asks
 * AccountsInteractor for the active account. On success it stores the account and posts the tab
 * list for its type, the status, the banner flag and a loaded flag. The failure callback does
 * nothing, so accountLoaded keeps its last value. The forever-observer is removed in onCleared.
 */
package com.solmenix.cxr.main

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.solmenix.cxr.accounts.AccountType
import com.solmenix.cxr.business.model.DetailedAccount
import com.solmenix.cxr.data.repositories.customer.CustomerRepository
import com.solmenix.cxr.network.model.AccountStatus
import com.solmenix.cxr.presentation.interactors.AccountsInteractor

class MainViewModel(
        private val customerRepository: CustomerRepository,
        private val accountsInteractor: AccountsInteractor

) : ViewModel() {

    /**
     * Last account from a successful fetch; updateTabBarItems reads it.
     */
    private var account: DetailedAccount? = null

    val tabBarItems = MutableLiveData<List<TabBarItemType>>()
    val showClosedBanner = MutableLiveData(false)
    val accountStatus = MutableLiveData<AccountStatus>()
    /**
     * Starts false; MainFragment defers tab requests while it is false.
     */
    val accountLoaded = MutableLiveData(false)

    /**
     * Kept because observeForever has no lifecycle, so onCleared must remove this exact instance.
     */
    private var accountObserver: Observer<Any?>? = null

    init {
        observeAccountLiveData()
    }

    private fun observeAccountLiveData() {
        customerRepository.accountLiveData
            .observeForever(Observer<Any?> {
                // The emitted value itself is ignored; each emission only triggers a new fetch.
                accountsInteractor.activeAccount(
                    true,
                    {
                        account = it
                        updateTabBarItems()
                        // postValue works from any thread; values reach observers later on the
                        // main thread, and if several posts to one LiveData come before dispatch,
                        // only the last is delivered.
                        accountStatus.postValue(it.status)
                        shouldShowBanner(it)
                        accountLoaded.postValue(true)
                    },
                    { }
                )

            }.also { accountObserver = it })
    }

    override fun onCleared() {
        accountObserver?.let { customerRepository.accountLiveData.removeObserver(it) }
        accountObserver = null
        super.onCleared()
    }

    /**
     * True for CLOSED, CLOSING and LONG_CLOSED, false for any other status or a null account; for
     * example CLOSING gives true, and the result is also posted to showClosedBanner.
     */
    private fun shouldShowBanner(account: DetailedAccount?): Boolean =
        listOf(
            AccountStatus.CLOSED,
            AccountStatus.CLOSING,
            AccountStatus.LONG_CLOSED
        ).contains(account?.status).apply {
            showClosedBanner.postValue(this)
        }


    private fun updateTabBarItems() {
        account?.let {
            tabBarItems.postValue(it.accountType.tabBarItems)
        }
    }

    /**
     * DEFAULT accounts get six tabs and SPAYG four. Because the when is an expression, a new
     * AccountType value will not compile until it gets a branch here.
     */
    private val AccountType.tabBarItems: List<TabBarItemType>
        get() {
            return when (this) {
                AccountType.DEFAULT -> {
                    listOf(
                        TabBarItemType.HOME,
                        TabBarItemType.BILLS,
                        TabBarItemType.ACTIVITY_FEED,
                        TabBarItemType.METER_READ,
                        TabBarItemType.PAY_BILL,
                        TabBarItemType.MORE

                    )
                }
                AccountType.SPAYG -> {
                    listOf(
                        TabBarItemType.HOME,
                        TabBarItemType.ACTIVITY_FEED,
                        TabBarItemType.TOP_UP,
                        TabBarItemType.MORE
                    )
                }
            }
        }
}
