/*
 * Declares the customer data contract: asynchronous fetches of the customer, accounts and
 * agreements that report only through success and failure callbacks, plus synchronous reads of
 * stored ids, accounts and the active account, selecting an account, and the review-prompt flag.
 */
package com.solmenix.cxr.data.repositories.customer

import androidx.lifecycle.LiveData

import com.solmenix.cxr.network.model.Account
import com.solmenix.cxr.network.model.AgreementsResponse
import com.solmenix.cxr.network.model.Customer
import com.solmenix.cxr.network.model.SolmenixError

interface CustomerRepository {

    fun getCustomer(
        success: (customer: Customer) -> Unit,
        failure: (error: SolmenixError) -> Unit
    )

    /**
     * The useCache flag lets an implementation answer from stored data instead of making a
     * request.
     */
    fun getAccounts(
        useCache: Boolean,
        success: (accounts: List<Account>) -> Unit,
        failure: (error: SolmenixError) -> Unit
    )

    fun getAgreements(
        accountId: String,
        useCache: Boolean,
        success: (agreements: AgreementsResponse) -> Unit,
        failure: (error: SolmenixError) -> Unit
    )

    fun getAgreements(
        useCache: Boolean,
        success: (agreements: AgreementsResponse) -> Unit,
        failure: (error: SolmenixError) -> Unit
    )

    /**
     * Synchronous lookup with a nullable result; it takes no callbacks.
     */
    fun getAccountById(accountId: String): Account?

    fun setReviewPromptShown()

    val customerId: String?
    val customer: Customer?
    val accountId: String?
    val accounts: List<Account>?
    val customerAccountIdPair: CustomerAccountIdPair?
    val accountLiveData: LiveData<Account>
    val activeAccount: Account?
    fun setAccount(account: Account)
    fun shouldShowReviewPrompt(): Boolean

}
