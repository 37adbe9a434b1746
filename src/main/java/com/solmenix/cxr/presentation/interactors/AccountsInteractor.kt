package com.solmenix.cxr.presentation.interactors

import com.solmenix.cxr.business.model.DetailedAccount
import com.solmenix.cxr.network.model.SolmenixError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Provide a means to obtain Accounts.
 */
interface AccountsInteractor {

    /**
     * Fetch all accounts, removing duplicates.
     *
     * Overload returns unique results.
     *
     * @param useCache true if accounts can be returned from the cache and false if we must query the API
     * @param complete is invoked when the accounts are available
     * @param failure is invoked when an error is encountered
     * @param dataLoadingScope custom scope that data loading should queried from
     */
    fun accounts(
        useCache: Boolean,
        complete: (List<DetailedAccount>) -> Unit,
        failure: (SolmenixError) -> Unit,
        dataLoadingScope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    ) {
        // Always removes duplicates. When no scope is passed, the default expression runs on each
        // call, so every call gets a fresh CoroutineScope on Dispatchers.IO with its own Job and
        // no parent; nothing cancels that work when a screen closes, so callers needing
        // cancellation must pass their own scope. Implementations inherit these defaults and
        // cannot redeclare them.
        accounts(useCache, true, complete, failure, dataLoadingScope)
    }

    /**
     * Fetch all accounts.
     *
     * @param useCache true if accounts can be returned from the cache and false if we must query the API
     * @param removeDuplicates when true, duplicates are removed from the set.
     * @param complete is invoked when the accounts are available
     * @param failure is invoked when an error is encountered
     * @param dataLoadingScope custom scope that data loading should queried from
     */
    fun accounts(
        useCache: Boolean,
        removeDuplicates: Boolean,
        complete: (List<DetailedAccount>) -> Unit,
        failure: (SolmenixError) -> Unit,
        dataLoadingScope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    )

    /**
     * Get the 'active' (currently selected) account.
     *
     * @param useCache true if accounts can be returned from the cache and false if we must query the API
     * @param complete is invoked when the active account is available
     * @param failure is invoked when an error is encountered
     * @param dataLoadingScope custom scope that data loading should queried from
     */
    fun activeAccount(
        useCache: Boolean,
        complete: (DetailedAccount) -> Unit,
        failure: (SolmenixError) -> Unit,
        dataLoadingScope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    )
}
