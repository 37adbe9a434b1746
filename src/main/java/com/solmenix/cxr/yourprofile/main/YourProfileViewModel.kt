/*
 * Loads the customer and their accounts at the same time, then turns them into the rows and values
 * of a profile screen. fetchData starts two suspending wrappers around callback APIs, which fill
 * the private fields account, accounts, customer and addresses. The screen watches dataLoaded and
 * dataError, then calls generateSections and getItemValueText, which read those fields. A failed
 * request or an uncaught exception posts an error to dataError, and dataLoaded is posted true only
 * when both requests report success and no error is present. Values asked for before loading come
 * back null or empty.
 */
package com.solmenix.cxr.yourprofile.main

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.solmenix.cxr.business.model.DetailedAccount
import com.solmenix.cxr.business.model.getSPAYGLinkedAccounts
import com.solmenix.cxr.data.repositories.customer.CustomerRepository
import com.solmenix.cxr.network.model.BillingAddress
import com.solmenix.cxr.network.model.Customer
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.GenericError
import com.solmenix.cxr.network.model.PhoneNumbers
import com.solmenix.cxr.presentation.interactors.AccountsInteractor
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import timber.log.Timber
import java.util.Locale

class YourProfileViewModel(
    private val customerRepository: CustomerRepository,
    private val accountsInteractor: AccountsInteractor
) : ViewModel() {

    /**
     * The first active account from the last fetch, or null if there is none, in which case
     * linkedAccounts is empty.
     */
    private var account: DetailedAccount? = null
    private var accounts: List<DetailedAccount>? = null

    private var customer: Customer? = null
    private var addresses: List<String>? = null

    /**
     * The getter reads the current customer, so the value follows the latest fetch.
     */
    var emailAddress: String? = null
        get() {
            return customer?.emailAddress
        }
        private set

    var billingAddress: BillingAddress? = null
        get() {
            return account?.displayBillingAddress
        }
        private set

    /**
     * Picks mobile first, then home, then work: with mobile null and home "0123", it returns
     * "0123".
     */
    var contactNumber: String? = null
        get() {
            val mobile = customer?.phoneNumbers?.mobile
            if (mobile != null) {
                return mobile
            }
            val home = customer?.phoneNumbers?.home
            if (home != null) {
                return home
            }
            return customer?.phoneNumbers?.work
        }
        private set

    var phoneNumbers: PhoneNumbers? = null
        get() {
            return customer?.phoneNumbers
        }
        private set

    /**
     * Links are resolved against every fetched account, not only active ones.
     */
    private fun linkedAccounts(): List<DetailedAccount> {
        val account = this.account ?: return listOf()
        return account.getSPAYGLinkedAccounts(accounts ?: listOf())
    }

    /**
     * An account matches if any meter point has exactly this fuel type, so a dual-fuel account
     * appears in both the electricity and gas lists.
     */
    private fun accountNumbers(fuelType: String): List<String> {
        return linkedAccounts().filter {
            it.meterPoints.any { it.fuelType == fuelType }
        }.map { it.displayNumber }
    }

    private fun electricityAccountNumbers(): List<String> {
        return accountNumbers("electricity")
    }

    private fun gasAccountNumbers(): List<String> {
        return accountNumbers("gas")
    }

    fun generateSections(): Set<YourProfileSectionItem> {
        val electricity = electricityAccountNumbers()
        val gas = gasAccountNumbers()
        // With two linked accounts, one electricity and one gas, the split rows are shown. A
        // single dual-fuel account gives a size of 1, so only the single ACCOUNT_NUMBER row is
        // shown.
        val includeSplitAccountNumbers = linkedAccounts().size > 1 && electricity.isNotEmpty() && gas.isNotEmpty()

        // Starts from every enum value in declaration order, so any new item is shown unless it is
        // removed below.
        val items = YourProfileSectionItem.values().toMutableSet()
        if (includeSplitAccountNumbers) {
            items.remove(YourProfileSectionItem.ACCOUNT_NUMBER)
        } else {
            items.remove(YourProfileSectionItem.ELECTRICITY_ACCOUNT_NUMBER)
            items.remove(YourProfileSectionItem.GAS_ACCOUNT_NUMBER)
        }
        return items
    }

    /**
     * Several account numbers go on separate lines, and addresses are separated by a blank line.
     */
    fun getItemValueText(item: YourProfileSectionItem): String? {
        return when (item) {
            YourProfileSectionItem.ACCOUNT_NAME -> customer?.fullName
            YourProfileSectionItem.ACCOUNT_NUMBER -> account?.displayNumber
            YourProfileSectionItem.ELECTRICITY_ACCOUNT_NUMBER -> electricityAccountNumbers().joinToString(separator = "\n")
            YourProfileSectionItem.GAS_ACCOUNT_NUMBER -> gasAccountNumbers().joinToString(separator = "\n")
            YourProfileSectionItem.CONTACT_NUMBER -> contactNumber
            YourProfileSectionItem.EMAIL -> customer?.emailAddress
            YourProfileSectionItem.SUPPLY_ADDRESS -> addresses?.joinToString(separator = "\n\n")
            else -> null
        }
    }

    fun refreshData() {
        fetchData(true)
    }

    /**
     * Callers may pass their own scope and join the returned Job to wait for loading.
     */
    fun fetchData(
        ignoreCache: Boolean = false,
        dataLoadingScope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    ): Job {
        // Clears any earlier error so a retry can succeed. Because it uses setValue, this must run
        // on the main thread.
        dataError.value = null
        return dataLoadingScope.launch(exceptionHandler) {

            // Both requests run concurrently in the given scope.
            val getAccountsJob = dataLoadingScope.async(exceptionHandler) {
                fetchAccounts(ignoreCache)
            }

            val getCustomerJob = dataLoadingScope.async(exceptionHandler) {
                fetchCustomer()
            }

            // Both requests are always awaited, even if the first one failed
            val allRequestsSuccessful = getAccountsJob.await() and getCustomerJob.await()

            // An error posted by the exception handler also blocks the loaded signal.
            if (allRequestsSuccessful && dataError.value == null) {
                Timber.d("Your profile all data loaded, posting value")
                dataLoaded.postValue(true)
            }

        }
    }

    /**
     * Bridges the callback API to a suspend call. The state is stored before resuming, so the
     * fields are set when the await returns. useCache is the inverse of ignoreCache, and
     * duplicates are kept.
     */
    private suspend fun fetchAccounts(ignoreCache: Boolean): Boolean {
        return suspendCoroutine { continuation ->
            accountsInteractor.accounts(
                useCache = !ignoreCache,
                removeDuplicates = false,
                complete = { accounts: List<DetailedAccount> ->
                    this.accounts = accounts
                    this.account = accounts.firstOrNull { it.isActive }
                    updateSupplyAddress()
                    continuation.resume(true)
                },
                failure = { error: SolmenixError ->
                    dataError.postValue(error)
                    continuation.resume(false)
                }
            )
        }
    }

    private suspend fun fetchCustomer(): Boolean {
        return suspendCoroutine { continuation ->
            customerRepository.getCustomer(
                success = {
                    customer = it
                    continuation.resume(true)
                },
                failure = {
                    dataError.postValue(it)
                    continuation.resume(false)
                }
            )
        }
    }

    fun getDataLoaded() : MutableLiveData<Boolean>{
        return dataLoaded
    }

    fun getDataError() : MutableLiveData<SolmenixError>{
        return dataError
    }

    /**
     * Removes duplicates case-insensitively and keeps the first spelling, then sorts
     * case-sensitively: "1 High St" followed by "1 HIGH ST" leaves only "1 High St".
     */
    private fun updateSupplyAddress() {
        val lines = linkedAccounts().flatMap { account ->
            account.supplyAddresses.map { address ->
                address.singleLineAddress
            }
        }

        val uniqueLines = mutableSetOf<String>()
        addresses = lines.filter { line ->
            uniqueLines.add(line.toLowerCase(Locale.getDefault()))
        }.sorted()
    }

    /**
     * Turns any uncaught exception into a GenericError with code 0, using a fixed fallback text
     * when there is no message.
     */
    private val exceptionHandler = object : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {

        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()

            val message = exception.message ?: "exception in your profile"
            val error = GenericError(message, "failed", 0)

            dataError.postValue(error)
        }
    }
    /**
     * Starts false and is only ever posted true.
     */
    private val dataLoaded = MutableLiveData(false)
    private val dataError = MutableLiveData<SolmenixError>()

}
