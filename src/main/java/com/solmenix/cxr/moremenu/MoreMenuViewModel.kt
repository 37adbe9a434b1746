/*
 * Builds the menu entries from the active account. getAccounts() asks the interactor for the
 * account, allowing a cached result, and posts it to activeAccount. The observing fragment then
 * calls update(), which posts the generated list to moreMenuItems. A prepay customer gets every
 * entry except ABOUT_DIRECT_DEBIT.
 */
package com.solmenix.cxr.moremenu

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.solmenix.cxr.business.model.DetailedAccount
import com.solmenix.cxr.network.model.MeterPointOperationType
import com.solmenix.cxr.network.model.MeterPointServiceType
import com.solmenix.cxr.presentation.interactors.AccountsInteractor
import com.solmenix.cxr.utils.SingleLiveEvent

class MoreMenuViewModel(private val accountsInteractor: AccountsInteractor): ViewModel() {

    val moreMenuItems = MutableLiveData<List<MoreMenuItem>>()
    val activeAccount = SingleLiveEvent<DetailedAccount>()

    fun update() {
        // postValue lets the caller run on any thread; observers receive the list later on the
        // main thread.
        moreMenuItems.postValue(generateItems())
    }

    private fun generateItems(): List<MoreMenuItem> {
        var menuItems = MoreMenuItem.values().toList()
        if (isPaygCustomer()) {
            // The minus operator builds a new list without that entry; the enum values themselves
            // are not changed.
            menuItems -= MoreMenuItem.ABOUT_DIRECT_DEBIT
        }
        return menuItems
    }

    private fun isPaygCustomer(): Boolean {
        // With no account yet, the customer counts as not prepay, so the full list is shown.
        val openMeterPoints = activeAccount.value?.openMeterPoints ?: return false
        // For example, one open meter point with service type SECURE and operation type PREPAY is
        // enough to return true, whatever the other meter points are.
        return openMeterPoints.any { meterPoint ->
            (meterPoint.meterPointServiceType == MeterPointServiceType.SECURE.value ||
                    meterPoint.meterPointServiceType == MeterPointServiceType.LEGACY.value) &&
                    meterPoint.operationType == MeterPointOperationType.PREPAY.value
        }
    }

    fun getAccounts() {
        accountsInteractor.activeAccount(
                useCache = true,
                complete = {
                    activeAccount.postValue(it)
                },
                failure = {
                }
        )
    }
}
