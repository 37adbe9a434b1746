/*
 * Keeps the logged-in user's ids, tokens, customer, accounts and payment settings in a
 * KeyValueStorage. Plain strings go in as they are, and objects are stored as Moshi JSON. Every
 * getter reads storage again, so the only state held in memory is the active-account LiveData. The
 * constructor, setAccounts and setAccountId each work out the active account again from the stored
 * accounts and the saved id. clearAll posts null and then wipes storage.
 */
package com.solmenix.cxr.data.storage

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.solmenix.cxr.business.model.SavedPaymentMethod
import com.solmenix.cxr.network.model.Account
import com.solmenix.cxr.network.model.AccountStatus
import com.solmenix.cxr.network.model.AccountsResponse
import com.solmenix.cxr.network.model.Customer
import com.solmenix.cxr.utils.JsonParser
import com.squareup.moshi.JsonDataException
import timber.log.Timber

/**
 * store and expose key information for the logged in user, Customer and Account
 */
class StandardUserPreferences(private val keyValueStorage: KeyValueStorage) : UserPreferences {
    companion object {
        private const val prefUserId = "userId"
        private const val prefCustomerId = "customerId"
        private const val prefCustomer = "customer"
        private const val prefAccountsResponse = "accountsResponse"
        private const val prefAccountId = "accountId"
        private const val prefAccessToken = "accessToken"
        private const val prefRefreshToken = "refreshToken"
        private const val prefDirectDebitInfoHidden = "directDebitInfoHidden"
        private const val prefDefaultCard = "defaultCard"
    }

    /**
     * Holds the last posted active account; updateActiveAccount compares against its id so that
     * writes which keep the same account do not notify observers.
     */
    private val mutableActiveAccount = MutableLiveData<Account>()

    // exposed as LiveData
    override val activeAccount: LiveData<Account>
        get() = mutableActiveAccount

    init {
        updateActiveAccount()
    }

    override fun getCurrentActiveAccount(): Account? {
        val savedAccountId = accountId
        // Cancelled and long-closed accounts are dropped before any choice is made, so they can
        // never become active.
        val allAccounts = accounts?.accounts?.filter {
            when(it.status) {
                AccountStatus.CANCELLED,
                AccountStatus.LONG_CLOSED -> false
                else -> true
            }
        }

        // return the account matching prefAccountId or an account the user is associated with

        // if there is no "obvious" choice, just select the first account
        return if (savedAccountId.isNullOrEmpty()) {
            allAccounts?.firstOrNull()
        } else {
            // Example: saved id "B" with accounts A, B (cancelled) and C returns A, because B was
            // filtered out. The result is null when no accounts are stored or all are filtered.
            allAccounts?.firstOrNull { it.id == savedAccountId } ?: allAccounts?.firstOrNull()
        }
    }

    private fun updateActiveAccount() {
        val currentActiveAccount = getCurrentActiveAccount()
        // Only ids are compared, so an account whose other fields changed under the same id is not
        // posted again.
        if (currentActiveAccount?.id != mutableActiveAccount.value?.id){
            // postValue hands the value to the main thread, so this runs from any thread, but
            // observers see it later.
            mutableActiveAccount.postValue(currentActiveAccount)
        }
    }

    // reads a stored JSON value, null when missing, empty or not parseable
    private inline fun <reified T : Any> readJson(key: String): T? {
        // A missing key and an empty string are treated alike and return null without calling the
        // parser.
        val json = keyValueStorage.get(key) ?: ""
        if (json.isEmpty()) {
            return null
        }
        return try {
            JsonParser.moshi.adapter<T>(T::class.java).fromJson(json)
        } catch (e: JsonDataException) {
            Timber.e("error parsing JSON for ${T::class}, ${e.localizedMessage}")
            null
        }
    }

    private inline fun <reified T : Any> writeJson(key: String, value: T?) {
        val json: String = JsonParser.moshi.adapter<T>(T::class.java).toJson(value)
        keyValueStorage.put(key, json)
    }

    override val userId: String?
        get() = keyValueStorage.get(prefUserId)

    override fun setUserId(userId: String) {
        keyValueStorage.put(prefUserId, userId)
    }

    override val customerId: String?
        get() = keyValueStorage.get(prefCustomerId)

    override fun setCustomerId(customerId: String) {
        keyValueStorage.put(prefCustomerId, customerId)
    }

    override val customer: Customer?
        get() = readJson<Customer>(prefCustomer)

    override fun setCustomer(customer: Customer) {
        writeJson(prefCustomer, customer)
    }

    override val accounts: AccountsResponse?
        get() = readJson<AccountsResponse>(prefAccountsResponse)

    override fun setAccounts(accountsResponse: AccountsResponse) {
        writeJson(prefAccountsResponse, accountsResponse)
        // Must come after the write, because updateActiveAccount reads the accounts back from
        // storage.
        updateActiveAccount()
    }

    override val accountId: String?
        get() = keyValueStorage.get(prefAccountId)

    // command that will update the active account and notify users
    override fun setAccountId(accountId: String) {
        keyValueStorage.put(prefAccountId, accountId)
        // Same order as setAccounts: the id must be stored before the active account is worked out
        // again.
        updateActiveAccount()
    }

    override val accessToken: String?
        get() = keyValueStorage.get(prefAccessToken)
    override val refreshToken: String?
        get() = keyValueStorage.get(prefRefreshToken)

    /**
     * Both tokens must be non-null; an empty string still counts as present.
     */
    override fun hasAccessTokens(): Boolean = accessToken != null && refreshToken != null

    override fun setAccessTokens(accessToken: String, refreshToken: String) {
        // Both tokens are written in a single put call with a map.
        keyValueStorage.put(mapOf(
                prefAccessToken to accessToken,
                prefRefreshToken to refreshToken))
    }

    override var isDirectDebitInfoHidden: Boolean
        get() = keyValueStorage.getBoolean(prefDirectDebitInfoHidden)
        set(ddInfoHidden) {
            keyValueStorage.put(prefDirectDebitInfoHidden, ddInfoHidden)
        }

    override var defaultPayment: SavedPaymentMethod.Card?
        get() = readJson<SavedPaymentMethod.Card>(prefDefaultCard)
        set(payment) {
            writeJson(prefDefaultCard, payment)
        }

    override fun clearAll() {
        // Observers are told there is no active account before the stored data is removed.
        mutableActiveAccount.postValue(null)
        keyValueStorage.clear()
    }

}
