/*
 * Loads the data for a pay-as-you-go top-up screen: the customer's linked accounts, their top-up
 * meter points and their previous payments, all exposed as LiveData. loadContent drives the flow
 * in a coroutine. It fetches the linked accounts, sets the payment-enabled status from the first
 * one, posts the meter points, then starts a separate job that gathers payments for every account.
 * Callback-based repository calls are wrapped as suspend functions. Failures reach
 * exceptionHandler, which posts to dataError and clears isLoading.
 */
package com.solmenix.cxr.payments.spayg.main

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.solmenix.cxr.business.model.AccountMeterPoint
import com.solmenix.cxr.business.model.DetailedAccount
import com.solmenix.cxr.business.model.PaymentEnabledStatus
import com.solmenix.cxr.business.model.TopUpMeterProduct
import com.solmenix.cxr.business.model.getSPAYGLinkedAccounts
import com.solmenix.cxr.data.topUpMeterPoints
import com.solmenix.cxr.data.repositories.customer.CustomerRepository
import com.solmenix.cxr.data.repositories.payments.PaymentsRepository
import com.solmenix.cxr.network.model.AccountStatus
import com.solmenix.cxr.network.model.AccountsError
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.SolmenixErrorException
import com.solmenix.cxr.network.model.GenericError
import com.solmenix.cxr.network.model.Payment
import com.solmenix.cxr.network.model.UnknownError
import com.solmenix.cxr.presentation.interactors.AccountsInteractor
import com.solmenix.cxr.presentation.livedata.TopUpMeterProductReducer
import com.solmenix.cxr.utils.SingleLiveEvent

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class SpaygMainTopUpViewModel(
    private val customerRepository: CustomerRepository,
    private val accountsInteractor: AccountsInteractor,
    private val paymentsRepository: PaymentsRepository
) : ViewModel() {
    private val meterPoints: MutableLiveData<List<AccountMeterPoint>?> = MutableLiveData(null)
    internal val payments: MutableLiveData<List<Payment>?> = MutableLiveData(null)
    /**
     * Built by TopUpMeterProductReducer from meterPoints and payments. Both start as null until
     * their loads post.
     */
    val items: LiveData<List<TopUpMeterProduct>> = TopUpMeterProductReducer.create(meterPoints, payments)
    val dataError = SingleLiveEvent<SolmenixError>()
    private val isLoading = MutableLiveData<Boolean>()
    fun isLoading(): MutableLiveData<Boolean> = isLoading
    /**
     * Holds the latest payments-history load so that a later loadContent can cancel it. It is only
     * read and replaced inside MainScope.
     */
    internal var paymentsHistoryJob: Job? = null
    val paymentEnabled: MutableLiveData<PaymentEnabledStatus> = MutableLiveData(PaymentEnabledStatus.ALLOWED)

    /**
     * Uses cached data by default. The returned Job covers the accounts, the meter points and the
     * launch of the history job, but not the history load itself. So isLoading turns false before
     * the payments arrive.
     */
    fun loadContent(scope: CoroutineScope = GlobalScope, useCache: Boolean = true): Job {
        isLoading.postValue(true)
        return scope.launch(exceptionHandler) {
            with(linkedAccounts()) {
                // Only the first linked account sets paymentEnabled. An empty list leaves the
                // previous status as it is.
                firstOrNull()?.updateFromAccount()
                meterPoints.postValue(topUpMeterPoints())
                updatePaymentsHistory(
                    scope = scope,
                    customerId = getCustomerId(),
                    accounts = this@with,
                    useCache = useCache
                )
            }
            isLoading().postValue(false)
        }
    }

    /**
     * This is thrown inside loadContent's coroutine, so a missing id reaches exceptionHandler and
     * shows up in dataError as this GenericError.
     */
    private fun getCustomerId(): String = customerRepository.customerId
        ?: throw SolmenixErrorException(
            GenericError(
                message = "no customer id",
                status = "missing-customer-id"
            )
        )

    private fun DetailedAccount.updateFromAccount() {
        paymentEnabled.postValue(
            when (status) {
                AccountStatus.CLOSED -> PaymentEnabledStatus.ACCOUNT_CLOSED
                AccountStatus.PENDING -> PaymentEnabledStatus.ACCOUNT_PENDING
                else -> PaymentEnabledStatus.ALLOWED
            }
        )
    }

    /**
     * Turns the interactor's callbacks into one suspend result. The first active account selects
     * the linked set. If there is no active account, the call fails with NO_ACTIVE_ACCOUNT.
     * Interactor failures are wrapped in SolmenixErrorException.
     */
    internal suspend fun linkedAccounts(): List<DetailedAccount> = suspendCoroutine { continuation ->
        accountsInteractor.accounts(
            useCache = true,
            removeDuplicates = false,
            complete = { accounts ->
                accounts
                    .firstOrNull { it.isActive }
                    ?.getSPAYGLinkedAccounts(accounts)
                    ?.let { continuation.resume(it) }
                    ?: continuation.resumeWithException(SolmenixErrorException(AccountsError(AccountsError.Type.NO_ACTIVE_ACCOUNT)))
            },
            failure = { continuation.resumeWithException(SolmenixErrorException(it)) }
        )
    }

    /**
     * Fetches one page, the first by default, with no limit or status filter. It resumes with the
     * list or throws the wrapped failure.
     */
    internal suspend fun getPreviousPayments(
        customerId: String,
        accountId: String,
        useCache: Boolean,
        page: Int = 0
    ): List<Payment> = suspendCoroutine { continuation ->
        paymentsRepository.previousPayments(
            customerId = customerId,
            accountId = accountId,
            page = page,
            limit = null,
            status = null,
            useCache = useCache,
            success = { continuation.resume(it) },
            failure = { continuation.resumeWithException(SolmenixErrorException(it)) }
        )
    }

    /**
     * Built as a context element keyed by CoroutineExceptionHandler so it can be passed straight
     * to launch.
     */
    internal val exceptionHandler: CoroutineExceptionHandler = object : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
        // Errors other than SolmenixErrorException are reported as UnknownError. Both paths
        // clear the loading flag.
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            (exception as? SolmenixErrorException)?.also {
                dataError.postValue(it.error)
            } ?: run {
                dataError.postValue(UnknownError())
            }
            isLoading().postValue(false)
        }
    }

    private fun updatePaymentsHistory(
        scope: CoroutineScope,
        customerId: String,
        accounts: List<DetailedAccount>,
        useCache: Boolean
    ) {
        // Switching to MainScope keeps the cancel and the reassignment of paymentsHistoryJob
        // together on one thread. A newer call therefore replaces the older job only after
        // cancelling it.
        MainScope().launch {
            paymentsHistoryJob?.cancel()
            paymentsHistoryJob = scope.launch(exceptionHandler) {
                // All accounts are fetched concurrently. For example, accounts A and B with two
                // and one payments give one three-item list with A's payments first, because
                // flatMap keeps account order. If any await throws, no list is posted.
                val asyncTasks = accounts.map {
                    async { getPreviousPayments(customerId, it.id, useCache) }
                }
                payments.postValue(asyncTasks.flatMap { it.await() })
            }
        }
    }
}
