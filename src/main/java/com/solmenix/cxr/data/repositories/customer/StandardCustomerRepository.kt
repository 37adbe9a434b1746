/*
 * Fetches the signed-in customer, their accounts and per-account agreements through SolmenixAPI
 * and NetworkManager, and reports results through success and failure callbacks. Each fetch first
 * reads the customer id from UserPreferences and fails with NOT_SIGNED_IN_ERROR when it is
 * missing. With useCache set, accounts and agreements are looked up in layers: the in-memory
 * cache, then a JSON file in document storage, then the network manager's stored response for the
 * request URL, and only then a live call. Each response taken from the network manager is written
 * back to memory and to file, under keys built from the customer and account ids. Account
 * selection is persisted through UserPreferences, and the review-prompt flag through document
 * storage.
 */
package com.solmenix.cxr.data.repositories.customer

import android.content.Context

import androidx.lifecycle.LiveData

import com.solmenix.cxr.SolmenixApplication
import com.solmenix.cxr.data.repositories.CachingRepository
import com.solmenix.cxr.data.repositories.RepositoryError
import com.solmenix.cxr.data.storage.MemoryCache
import com.solmenix.cxr.data.storage.UserPreferences
import com.solmenix.cxr.data.storage.filestorage.FileStorage
import com.solmenix.cxr.network.NetworkManager
import com.solmenix.cxr.network.model.Account
import com.solmenix.cxr.network.model.AccountPaymentMethod
import com.solmenix.cxr.network.model.AccountsResponse
import com.solmenix.cxr.network.model.AgreementsResponse
import com.solmenix.cxr.network.model.Customer
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.SolmenixResponse
import com.solmenix.cxr.network.retrofit.SolmenixAPI
import com.solmenix.cxr.utils.JsonParser
import com.squareup.moshi.JsonDataException
import java.io.IOException

import timber.log.Timber

/**
 * documentStorage and memoryCache fulfil CachingRepository; the constructor context is used only
 * for the review-prompt file, while the cache helpers default to the application instance.
 */
class StandardCustomerRepository (
    val context: Context,
    private val networkManager: NetworkManager,
    private val solmenixAPI: SolmenixAPI,
    private val userPreferences: UserPreferences,
    override val documentStorage: FileStorage,
    override val memoryCache: MemoryCache
) : CustomerRepository, CachingRepository {

    override fun getCustomer(
        success: (customer: Customer) -> Unit,
        failure: (error: SolmenixError) -> Unit
    ) {

        // Read once into a local so that the null check and the request see the same value; the
        // property reads UserPreferences on each access and cannot be smart cast.
        val customerId = customerId
        if (customerId != null) {

            val call = solmenixAPI.getCustomer(customerId)
            networkManager.enqueue(call,
                { response ->
                    val customer = response.data

                    // happy path
                    if (customer != null) {
                        // The customer is persisted to UserPreferences before success is called.
                        userPreferences.setCustomer(customer)
                        success(customer)
                        return@enqueue
                    }

                    // A response that carries no data is reported as BAD_DATA_ERROR instead of
                    // being passed on.
                    failure(RepositoryError.BAD_DATA_ERROR)
                },
                { error ->
                    failure(error)
                }
            )
        } else {

            // not signed in
            failure(RepositoryError.NOT_SIGNED_IN_ERROR)
        }
    }

    override fun getAccounts(
        useCache: Boolean,
        success: (accounts: List<Account>) -> Unit,
        failure: (error: SolmenixError) -> Unit
    ) {
        val customerId = customerId
        if (customerId != null) {

            // try cache first
            if (useCache) {
                // A local hit, from memory or file, answers synchronously and skips the network;
                // these are the filtered accounts saved by an earlier call.
                cachedAccounts(customerId)?.let {
                    success(it.accounts)
                    return
                }
            }

            // otherwise try network
            val call = solmenixAPI.getAccounts(customerId)
            // Shared by the stored-response path and the live path: it drops cancelled accounts,
            // saves the rest to UserPreferences and both caches, then calls success with only that
            // list.
            val responseHandler: (response: SolmenixResponse<AccountsResponse>) -> Unit = responseHandler@{ response ->
                val accounts = response.data

                // happy path
                if (accounts != null) {
                    // Filter out cancelled accounts before saving
                    val activeAccounts = filterActiveAccounts(accounts)
                    userPreferences.setAccounts(activeAccounts)
                    cacheAccounts(activeAccounts, customerId)
                    success(activeAccounts.accounts)
                    return@responseHandler
                }

                failure(RepositoryError.BAD_DATA_ERROR)
            }
            if (useCache) {

                // use cache first
                val cachedResponse = networkManager.cachedResponse(call.request().url.toString())
                if (cachedResponse is SolmenixResponse<*>) {
                    // Only the raw type can be tested at runtime, so the cast to the accounts
                    // response type is unchecked.
                    @Suppress("UNCHECKED_CAST")
                    responseHandler(cachedResponse as SolmenixResponse<AccountsResponse>)
                } else {
                    networkManager.enqueue(call, responseHandler, failure)
                }
            } else {

                // don't use cache
                networkManager.enqueue(call, responseHandler, failure)
            }
        } else {

            // not signed in
            failure(RepositoryError.NOT_SIGNED_IN_ERROR)
        }
    }

    /** Filter out cancelled accounts from the accounts response */
    private fun filterActiveAccounts(accountsResponse: AccountsResponse): AccountsResponse {
        // Keeps accounts whose isCancelled is false or null; for example, flags [true, null,
        // false] keep the second and third accounts.
        val activeAccounts = accountsResponse.accounts.filter { it.isCancelled != true }
        return AccountsResponse(accounts = activeAccounts)
    }

    /**
     * Searches only the accounts held in UserPreferences and makes no request; the result is null
     * when none are stored or no id matches.
     */
    override fun getAccountById(accountId: String): Account? = accounts?.firstOrNull { it.id == accountId }

    /**
     * Follows the same layered lookup as getAccounts, but the cache key also includes the account
     * id and the response is not filtered.
     */
    private fun fetchAgreements(
        accountId: String,
        useCache: Boolean,
        success: (agreements: AgreementsResponse) -> Unit,
        failure: (error: SolmenixError) -> Unit
    ) {
        val customerId = customerId
        if (customerId != null) {

            // try cache first
            if (useCache) {
                // Memory-then-file lookup keyed by both ids; a hit calls success at once and
                // returns.
                cachedAgreements(customerId, accountId)?.let {
                    success(it)
                    return
                }
            }

            // otherwise try network
            val call = solmenixAPI.getAgreements(customerId, accountId)
            val responseHandler: (response: SolmenixResponse<AgreementsResponse>) -> Unit = responseHandler@{ response ->
                val agreements = response.data

                // happy path
                if (agreements != null) {
                    // Saved under this customer and account pair, so a later useCache call for the
                    // same account is served locally.
                    cacheAgreements(agreements, customerId, accountId)
                    success(agreements)
                    return@responseHandler
                }

                failure(RepositoryError.BAD_DATA_ERROR)
            }
            if (useCache) {

                // use cache first
                val cachedResponse = networkManager.cachedResponse(call.request().url.toString())
                if (cachedResponse is SolmenixResponse<*>) {
                    @Suppress("UNCHECKED_CAST")
                    responseHandler(cachedResponse as SolmenixResponse<AgreementsResponse>)
                } else {
                    networkManager.enqueue(call, responseHandler, failure)
                }
            } else {

                // don't use cache
                networkManager.enqueue(call, responseHandler, failure)
            }
        } else {

            // not signed in
            failure(RepositoryError.NOT_SIGNED_IN_ERROR)
        }
    }

    /** Get agreements for a specific account id */
    override fun getAgreements(
        accountId: String,
        useCache: Boolean,
        success: (agreements: AgreementsResponse) -> Unit,
        failure: (error: SolmenixError) -> Unit
    ) {
        // Delegates unchanged; the account id is not checked against the stored accounts.
        fetchAgreements(accountId, useCache, success, failure)
    }

    /** Get agreements for the active account of the logged in customer */
    override fun getAgreements(
        useCache: Boolean,
        success: (agreements: AgreementsResponse) -> Unit,
        failure: (error: SolmenixError) -> Unit
    ) {
        // Uses the account UserPreferences reports as active, not the stored accountId property;
        // with no active account the call fails with NOT_SIGNED_IN_ERROR before any request.
        val accountId = activeAccount?.id
        if (accountId != null) {
            fetchAgreements(accountId, useCache, success, failure)
        } else {
            failure(RepositoryError.NOT_SIGNED_IN_ERROR)
        }
    }

    /**
     * Check whether the review prompt should still be shown
     */
    override fun shouldShowReviewPrompt(): Boolean {
        // Reads back the file that setReviewPromptShown writes.
        val shownString = documentStorage.readFromFile(reviewPromptKey, context)
        // A missing file gives null, treated as false, so the prompt should show; stored text
        // "true" parses to true and the method returns false, while any other text counts as not
        // shown.
        return !(shownString?.toBoolean() ?: false)
    }

    /**
     * Mark the review prompt as shown
     */
    override fun setReviewPromptShown() {

        // mark popup as shown
        val moshi = JsonParser.moshi
        // javaObjectType selects the boxed Boolean type; serialising true yields the text true,
        // which shouldShowReviewPrompt parses back.
        val adapter = moshi.adapter(Boolean::class.javaObjectType)
        val reviewPromptShown = adapter.toJson(true)
        documentStorage.saveToFile(reviewPromptShown, reviewPromptKey, context)
    }

    override val customerId: String?
        get() = userPreferences.customerId

    override val customer: Customer?
        get() = userPreferences.customer

    override val accountId: String?
        get() = userPreferences.accountId

    override val accounts: List<Account>?
        get() = userPreferences.accounts?.accounts

    override fun setAccount(account: Account) {
        userPreferences.setAccountId(account.id)
        // The flag is true exactly when the account pays by DIRECT_DEBIT, and any other payment
        // method sets it to false.
        userPreferences.isDirectDebitInfoHidden = account.paymentMethod == AccountPaymentMethod.DIRECT_DEBIT
    }

    override val accountLiveData: LiveData<Account>
        get() = userPreferences.activeAccount

    override val activeAccount: Account? get() = userPreferences.getCurrentActiveAccount()

    override val customerAccountIdPair: CustomerAccountIdPair?
        get() {
            // Both ids must be present: a signed-in customer with no active account gives null.
            val customerId = customerId
            val accountId = activeAccount?.id
            if (customerId != null && accountId != null) {
                return CustomerAccountIdPair(customerId, accountId)
            }
            return null
        }

    /**
     * This file name has no customer prefix, so one flag covers every customer on the device.
     */
    private val reviewPromptKey: String =
        "reviewPromptShown.data"

    // cached things

    private fun accountsKey(customerId: String) =
        "customer/$customerId/accounts.data"

    /**
     * Two-level read: a memory hit returns at once; otherwise the file is parsed and the result is
     * put in memory for next time. Moshi data or IO errors are logged and give null, so
     * getAccounts goes on to the network.
     */
    private fun cachedAccounts(customerId: String, context: Context = SolmenixApplication.instance): AccountsResponse? {

        // get key
        val key = accountsKey(customerId)

        // use memory cache?
        var accountsResponse: AccountsResponse?
        run {
            val cached = memoryCache.get(key)
            if (cached is AccountsResponse) {
                // Because run is inline, this return leaves cachedAccounts itself, not just the
                // block.
                return cached
            }
        }

        // if there is a file, add what was parsed from it to the mem cache for next time
        accountsResponse = documentStorage.readFromFile(key, context)?.let { json ->
            val parsed = try {
                val moshi = JsonParser.moshi
                val adapter = moshi.adapter(AccountsResponse::class.java)
                adapter.fromJson(json)
            } catch (ex: JsonDataException) {
                Timber.e("error parsing JSON for ${AccountsResponse::class}, ${ex.localizedMessage}")
                null
            } catch (ex: IOException) {
                Timber.e("error parsing JSON for ${AccountsResponse::class}, ${ex.localizedMessage}")
                null
            }
            memoryCache.put(key, parsed)
            parsed
        }
        return accountsResponse
    }

    /**
     * Writes the same response to file as JSON and to memory under one key, e.g. customer c1 gives
     * customer/c1/accounts.data, so both lookup levels in cachedAccounts agree.
     */
    private fun cacheAccounts(accountsResponse: AccountsResponse, customerId: String, context: Context = SolmenixApplication.instance) {

        // note key
        val key = accountsKey(customerId)

        // save raw json
        val moshi = JsonParser.moshi
        val adapter = moshi.adapter(AccountsResponse::class.java)
        val accountsJson = adapter.toJson(accountsResponse)
        documentStorage.saveToFile(accountsJson, key, context)

        // save memory
        memoryCache.put(key, accountsResponse)
    }

    /**
     * For example, customer c1 and account a9 give customer/c1/accounts/a9/agreements.data, which
     * keeps a separate entry for each account.
     */
    private fun agreementsKey(customerId: String, accountId: String) =
        "customer/$customerId/accounts/$accountId/agreements.data"

    /**
     * Same two-level lookup as cachedAccounts, using the agreements key; a parse failure logs and
     * returns null.
     */
    private fun cachedAgreements(customerId: String, accountId: String, context: Context = SolmenixApplication.instance): AgreementsResponse? {

        // get key
        val key = agreementsKey(customerId, accountId)

        // use memory cache?
        var agreementsResponse: AgreementsResponse?
        run {
            val cached = memoryCache.get(key)
            if (cached is AgreementsResponse) {
                // Inline run makes this return leave cachedAgreements directly.
                return cached
            }
        }

        // if there is a file, add what was parsed from it to the mem cache for next time
        agreementsResponse = documentStorage.readFromFile(key, context)?.let { json ->
            val parsed = try {
                val moshi = JsonParser.moshi
                val adapter = moshi.adapter(AgreementsResponse::class.java)
                adapter.fromJson(json)
            } catch (ex: JsonDataException) {
                Timber.e("error parsing JSON for ${AgreementsResponse::class}, ${ex.localizedMessage}")
                null
            } catch (ex: IOException) {
                Timber.e("error parsing JSON for ${AgreementsResponse::class}, ${ex.localizedMessage}")
                null
            }
            memoryCache.put(key, parsed)
            parsed
        }
        return agreementsResponse
    }

    /**
     * Keeps file and memory in step under one key, so whichever level cachedAgreements hits
     * returns the same agreements.
     */
    private fun cacheAgreements(agreementsResponse: AgreementsResponse, customerId: String, accountId: String, context: Context = SolmenixApplication.instance) {

        // get key
        val key = agreementsKey(customerId, accountId)

        // save raw json
        val moshi = JsonParser.moshi
        val adapter = moshi.adapter(AgreementsResponse::class.java)
        val agreementsJson = adapter.toJson(agreementsResponse)
        documentStorage.saveToFile(agreementsJson, key, context)

        // save memory
        memoryCache.put(key, agreementsResponse)
    }
}
