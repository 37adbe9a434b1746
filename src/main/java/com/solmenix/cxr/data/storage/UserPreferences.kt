/*
 * Contract for the stored session: identity, tokens, customer, accounts and payment settings. Most
 * values are read-only properties with separate setter methods. The active account is offered both
 * as observable LiveData and as a direct lookup.
 */
package com.solmenix.cxr.data.storage

import androidx.lifecycle.LiveData
import com.solmenix.cxr.business.model.SavedPaymentMethod
import com.solmenix.cxr.network.model.Account
import com.solmenix.cxr.network.model.AccountsResponse
import com.solmenix.cxr.network.model.Customer

interface UserPreferences {
    val userId: String?
    fun setUserId(userId: String)
    val customerId: String?
    fun setCustomerId(customerId: String)
    val customer: Customer?
    fun setCustomer(customer: Customer)
    val accounts: AccountsResponse?
    fun setAccounts(accountsResponse: AccountsResponse)
    /**
     * Observable form of getCurrentActiveAccount, updated when accounts or the chosen account id
     * change.
     */
    val activeAccount: LiveData<Account>
    fun getCurrentActiveAccount(): Account?

    val accountId: String?
    fun setAccountId(accountId: String)
    val accessToken: String?
    val refreshToken: String?
    fun hasAccessTokens(): Boolean
    fun setAccessTokens(accessToken: String, refreshToken: String)

    var isDirectDebitInfoHidden: Boolean
    var defaultPayment: SavedPaymentMethod.Card?

    /**
     * Clears all preferences
     */
    fun clearAll()
}
