/*
 * Takes a loaded account list and keeps only the accounts of the wanted type that are not ceased,
 * so that it can either switch straight to one account or ask the user to choose.
 */
package com.solmenix.cxr

import androidx.fragment.app.FragmentActivity
import com.solmenix.cxr.accounts.AccountType
import com.solmenix.cxr.business.model.DetailedAccount
import com.solmenix.cxr.network.model.isCeased
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class AccountSelectionHandler(
    private val coordinator: MainCoordinator,
    private val accountType: AccountType,
    private val onSelected: () -> Unit,
    private val activity: FragmentActivity,
) : (List<DetailedAccount>) -> Unit {
    override fun invoke(accounts: List<DetailedAccount>) {
        val filteredAccounts =
            accounts.filter { it.accountType == accountType && !it.status.isCeased() }
        // One match switches to it at once. Zero or several matches open the selection view, with
        // true passed through.
        if (filteredAccounts.count() == 1) {
            coordinator.switchAccount(filteredAccounts.first().id)
            // The callback runs on the main dispatcher in a new scope, after switchAccount has
            // returned.
            CoroutineScope(Dispatchers.Main).launch {
                onSelected()
            }
        } else {
            coordinator.showAccountSelection(activity, true, accountType)
            // The callback is stored on the coordinator here instead of being run.
            coordinator.pendingAction = onSelected
        }
    }
}
