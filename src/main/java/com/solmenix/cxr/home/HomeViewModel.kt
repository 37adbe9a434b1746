/*
 * Drives the home screen. It watches the repository's active account and, on each loadData call,
 * fetches the customer and the accounts in parallel, then posts greeting, address, balance, status
 * card, top-up data and dashboard cards into LiveData for the view. Callback-based repository and
 * client calls are wrapped in suspend functions that resume once with a result or throw
 * SolmenixErrorException, which the load's exception handler can turn into errorData. A switch to
 * a different account clears state, cancels the status and payments jobs and emits accountChanged.
 * The observer is registered in init and by resume and removed by pause, so those calls must be
 * paired.
 */
package com.solmenix.cxr.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.solmenix.cxr.R
import com.solmenix.cxr.accounts.AccountType
import com.solmenix.cxr.business.analytics.AnalyticsEvent
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.business.client.BrazeClient
import com.solmenix.cxr.business.model.AccountMeterPoint
import com.solmenix.cxr.business.model.DetailedAccount
import com.solmenix.cxr.business.model.StatusCard
import com.solmenix.cxr.business.model.TopUpMeterProduct
import com.solmenix.cxr.business.model.getSPAYGLinkedAccounts
import com.solmenix.cxr.common.BalanceFormatter
import com.solmenix.cxr.data.removeDuplicateSPAYGAccounts
import com.solmenix.cxr.data.repositories.appcontent.AppContentRepository
import com.solmenix.cxr.data.repositories.customer.CustomerRepository
import com.solmenix.cxr.data.repositories.payments.PaymentsRepository
import com.solmenix.cxr.data.topUpMeterPoints
import com.solmenix.cxr.network.model.Account
import com.solmenix.cxr.network.model.CardContent
import com.solmenix.cxr.network.model.Customer
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.SolmenixErrorException
import com.solmenix.cxr.network.model.GenericError
import com.solmenix.cxr.network.model.Payment
import com.solmenix.cxr.network.model.isCeased
import com.solmenix.cxr.presentation.interactors.AccountsInteractor
import com.solmenix.cxr.presentation.livedata.TopUpMeterProductReducer
import com.solmenix.cxr.utils.SingleLiveEvent
import java.util.Calendar
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The Application is kept by AndroidViewModel so string resources can be read through getString
 * without an Activity.
 */
class HomeViewModel(
    application: Application,
    private val customerRepository: CustomerRepository,
    private val paymentsRepository: PaymentsRepository,
    private val appContentRepository: AppContentRepository,
    private val accountsInteractor: AccountsInteractor,
    private val brazeClient: BrazeClient,
    private val analytics: AppAnalytics
) : AndroidViewModel(application) {

    companion object {
        const val GreetingMorning: Int = R.string.good_morning
        /**
         * Both ranges are inclusive, so hour 11 is morning and 12 is afternoon; hours 18 to 23 and
         * 0 to 2 fall through to the evening greeting.
         */
        val morningRange = IntRange(3, 11)

        const val GreetingAfternoon: Int = R.string.good_afternoon
        val afternoonRange = IntRange(12, 17)

        const val GreetingEvening: Int = R.string.good_evening

        /**
         * 70 * 1_000 gives 70,000 milliseconds, the limit passed to withTimeoutOrNull in
         * fetchStatusCard.
         */
        const val statusModuleTimeout: Long = 70 * 1_000
    }

    /**
     * Starts as the empty string and is set back to it on account switch; a load fills it with the
     * account address or, for ceased accounts without supply addresses, the display number.
     */
    val accountIdentifier: MutableLiveData<String> = MutableLiveData("")

    val hasValidAddress: MutableLiveData<Boolean> = MutableLiveData()
    val balance: MutableLiveData<String> = MutableLiveData()

    val hasMultipleAccounts: MutableLiveData<Boolean> = MutableLiveData(false)

    val statusCard: MutableLiveData<StatusCard?> = MutableLiveData()

    /**
     * Together with payments, this feeds TopUpMeterProductReducer; both are posted null for
     * accounts that are not SPAYG and on reset.
     */
    private val topUpMeterPoints: MutableLiveData<List<AccountMeterPoint>> = MutableLiveData()

    private val payments: MutableLiveData<List<Payment>> = MutableLiveData()
    val topUpMeterProducts: LiveData<List<TopUpMeterProduct>> = TopUpMeterProductReducer.create(topUpMeterPoints, payments)

    val greeting: MutableLiveData<String?> = MutableLiveData("")

    val dashboard: MutableLiveData<List<CardContent>?> = MutableLiveData()

    val isUpdating = MutableLiveData(false)
    val hasLoaded: MutableLiveData<Boolean> = MutableLiveData()
    val isClosed: MutableLiveData<Boolean?> = MutableLiveData()
    /**
     * True while a load is running; loadData returns early while it is set, and the success path,
     * the exception handler and reset all clear it.
     */
    private val isLoadingData = AtomicBoolean(false)
    val errorData = SingleLiveEvent<SolmenixError>()
    val accountChanged = SingleLiveEvent<Account?>()

    /**
     * A failed load reports an error only when this is false or the load bypassed the cache, so
     * cached reloads over existing content fail without an error.
     */
    private fun hasContent(): Boolean = detailedAccount != null

    private var detailedAccount: DetailedAccount? = null

    private var statusCardJob: Job? = null
    private var paymentsHistoryJob: Job? = null

    /**
     * Last card from the Braze client, compared in getStatus so the analytics update event fires
     * only when the card changes.
     */
    private var currentCard: StatusCard? = null

    /**
     * Stays true once set, so the Braze home-loaded event is logged at most once per ViewModel.
     */
    private var isHomeViewLoaded = AtomicBoolean(false)

    private fun getString(resId: Int) = getApplication<Application>().getString(resId);

    /**
     * Acts only on a non-null account whose id differs from the current one. For example, a first
     * value with id "A" while detailedAccount is null runs reset and posts accountChanged, but
     * leaves hasLoaded alone because nothing was loaded yet.
     */
    private val activeAccountObserver = Observer<Account?> {
        if (detailedAccount?.id != it?.id && it != null) {
            if (detailedAccount != null) {
                hasLoaded.postValue(false)
            }

            detailedAccount = null

            reset()

            accountChanged.postValue(it)
        }
    }

    // Runs after the observer is created so it can be registered
    init {
        resume()
    }

    private fun reset() {
        // Make sure to always make a call to reset when adding new livedata items that need to be
        // reset when switching accounts ⚠️
        statusCardJob?.cancel()
        // Nulling lets the next fetchStatusCard start a fresh request, since its guard treats a
        // null job as finished.
        statusCardJob = null

        // Clearing the flag lets a load for the new account start even if the previous load's
        // coroutine is still running, because reset does not cancel it.
        isLoadingData.set(false)
        accountIdentifier.postValue("")
        balance.postValue(null)
        statusCard.postValue(null)
        isUpdating.postValue(false)
        topUpMeterPoints.postValue(null)
        payments.postValue(null)

        // The job is cancelled but not nulled; updatePaymentsHistory cancels and replaces it on
        // the next SPAYG load.
        paymentsHistoryJob?.cancel()
    }

    fun resume() {
        // observeForever is not tied to a lifecycle, so the observer stays registered until pause
        // removes it.
        customerRepository.accountLiveData.observeForever(activeAccountObserver)
    }

    fun pause() {
        customerRepository.accountLiveData.removeObserver(activeAccountObserver)
    }

    /**
     * Returns the launched job, or null when a load is already running, in which case
     * completionHandler runs at once. On a launched load it runs at the end of the success path or
     * in the exception handler.
     */
    fun loadData(
        useCache: Boolean,
        scope: CoroutineScope = CoroutineScope(Dispatchers.IO),
        completionHandler: () -> Unit = {}
    ): Job? {
        if (isLoadingData.get()) {
            completionHandler()
            return null
        }

        isLoadingData.set(true)
        isUpdating.postValue(true)

        // Exceptions thrown by the awaited customer, accounts or content-card calls end here,
        // clear the busy flags and mark the screen as loaded even on failure.
        return scope.launch(CoroutineExceptionHandler { _, ex ->
            isUpdating.postValue(false)

            hasLoaded.postValue(true)

            isLoadingData.set(false)

            if (!hasContent() || useCache.not()) {
                if (ex is SolmenixErrorException) {
                    errorData.postValue(ex.error)
                } else {
                    errorData.postValue(GenericError("Unknown error"))
                }
            }

            completionHandler()
        }) {
            // Both fetches run concurrently as children of this launch; if either throws, the load
            // is cancelled and the handler above runs.
            val customerAsync = async {
                getCustomer()
            }

            val accountsAsync = async {
                getAccounts(useCache)
            }

            val customer = customerAsync.await()
            val accounts = accountsAsync.await()

            // Duplicate SPAYG entries are dropped before counting, so the flag means at least two
            // distinct accounts remain.
            hasMultipleAccounts.postValue(accounts.removeDuplicateSPAYGAccounts().size > 1)

            // The first active account becomes the current content; when none is active,
            // detailedAccount becomes null, the block below is skipped and only the loaded and
            // updating flags change.
            val activeAccount = accounts.firstOrNull { acc -> acc.isActive }
            detailedAccount = activeAccount

            if (customer != null && activeAccount != null) {
                greeting.postValue(getGreeting(customer.firstNames))
                isClosed.postValue(activeAccount.status.isCeased())
                val accountToShow = accounts.firstOrNull { acc -> acc.isActive }
                // A ceased account with an empty supplyAddresses list shows its display number,
                // otherwise the account address is shown.
                val addressToShow = accountToShow?.let {
                    if (accountToShow.status.isCeased() && accountToShow.supplyAddresses.isEmpty()) {
                        accountToShow.displayNumber
                    } else {
                        accountToShow.accountAddress
                    }
                    }
                accountIdentifier.postValue(addressToShow)

                val hasValidAddress =
                    accountToShow?.let {
                        !(accountToShow.status?.isCeased() == true && accountToShow.supplyAddresses.isEmpty())
                    }
                        // Account has no active accounts, so treat the address as valid (default)
                        ?: true
                this@HomeViewModel.hasValidAddress.postValue(hasValidAddress)

                val balance = when (activeAccount.accountType) {
                    AccountType.SPAYG -> null
                    else -> BalanceFormatter.format(activeAccount.balance)
                }
                // Don't show balance for SPAYG accounts
                this@HomeViewModel.balance.postValue(balance)

                val hasSmartPlus = !activeAccount.status.isCeased() && activeAccount.accountType != AccountType.SPAYG
                // Only show status card for accounts that are not ceased and not SPAYG
                if (hasSmartPlus && statusCard.value == null) {
                    statusCard.postValue(defaultStatusCard(activeAccount.isLegacy))
                }

                if (hasSmartPlus) {
                    // Polling is requested only while hasLoaded is not yet true, that is, before
                    // the first completed load.
                    fetchStatusCard(scope, activeAccount, hasLoaded.value != true)
                } else {
                    statusCard.postValue(null)
                }

                if (activeAccount.accountType == AccountType.SPAYG) {
                    // Meter points come from every account linked to the active SPAYG account, not
                    // only the active one.
                    topUpMeterPoints.postValue(linkedAccounts(activeAccount, accounts).topUpMeterPoints())

                    // Passing this load scope makes the payments job a child of the load; the call
                    // returns once the job is attached, not when the payments arrive.
                    updatePaymentsHistory(
                        this,
                        customer.id,
                        activeAccount,
                        accounts,
                        useCache
                    )
                } else {
                    topUpMeterPoints.postValue(null)
                    payments.postValue(null)
                }

                // Content cards are fetched last; awaiting the result sends any failure to the
                // exception handler before hasLoaded is set.
                val homeCards = async {
                    val contentCards = getContentCards(useCache)
                    dashboard.postValue(contentCards)
                }

                homeCards.await()
            }

            // Also reached when there is no active account, so the screen always leaves its
            // loading state after a successful fetch.
            hasLoaded.postValue(true)
            isUpdating.postValue(false)
            isLoadingData.set(false)
            logHomeViewLoaded()
            completionHandler()
        }
    }

    /**
     * Placeholder card: only the title is filled, chosen by isLegacy, with empty strings and zero
     * for the two long fields.
     */
    private fun defaultStatusCard(isLegacy: Boolean): StatusCard {
        return StatusCard(
            "",
            if (isLegacy) {
                getString(R.string.default_status_title)
            } else {
                getString(R.string.smart_default_status_title)
            },
            "",
            "",
            "",
            0L,
            0L
        )
    }

    private suspend fun getCustomer(): Customer {
        // A customer cached in the repository is returned without a network call; otherwise the
        // repository callback resumes or fails the coroutine.
        return suspendCoroutine {
            val localCustomer = customerRepository.customer
            if (localCustomer != null) {
                it.resume(localCustomer)
            } else {
                customerRepository.getCustomer({ customer -> it.resume(customer) },
                    { error ->
                        it.resumeWithException(
                            SolmenixErrorException(
                                error
                            )
                        )
                    })
            }
        }
    }

    private suspend fun getAccounts(useCache: Boolean): List<DetailedAccount> {
        return suspendCoroutine {
            accountsInteractor.accounts(useCache, false, complete = { accounts ->
                it.resume(accounts)
            }, failure = { error ->
                it.resumeWithException(SolmenixErrorException(error))
            })
        }
    }

    private suspend fun getStatus(account: Account, shouldPoll: Boolean): StatusCard? {
        // Cancellable so the timeout in fetchStatusCard can stop waiting; a later callback resume
        // on a cancelled continuation is ignored by kotlinx.coroutines.
        return suspendCancellableCoroutine {
            brazeClient.refreshStatusCard(account, shouldPoll) { statusCard ->
                if (currentCard != statusCard) {
                    analytics.trackEvent(AnalyticsEvent.Home.Status.Update(statusCard?.title ?: "no status"))
                    currentCard = statusCard
                }
                it.resume(statusCard)
            }
        }
    }

    /**
     * At 14:00 with first names "X" this returns the afternoon string plus " X"; a null or empty
     * name gives the greeting alone with no trailing space.
     */
    private fun getGreeting(customerName: String? = null): String {
        val resStr =
            getString(getGreetingResourceString(Calendar.getInstance()[Calendar.HOUR_OF_DAY]))
        val name = if (customerName.isNullOrEmpty()) "" else " $customerName"
        return "$resStr$name"
    }

    /**
     * hour is 0 to 23 from Calendar.HOUR_OF_DAY.
     */
    private fun getGreetingResourceString(hour: Int): Int {
        return when {
            morningRange.contains(hour) -> GreetingMorning
            afternoonRange.contains(hour) -> GreetingAfternoon
            else -> GreetingEvening
        }
    }

    private suspend fun getPaymentsHistory(
        customerId: String,
        accountId: String,
        useCache: Boolean
    ): List<Payment> {
        // Covers one account; updatePaymentsHistory calls this once per linked account.
        return suspendCoroutine { continuation ->
            paymentsRepository.previousPayments(
                customerId,
                accountId,
                useCache = useCache,
                success = { payments ->
                    continuation.resume(payments)
                }, failure = { error ->
                    continuation.resumeWithException(SolmenixErrorException(error))
                })
        }
    }

    private suspend fun getContentCards(useCache: Boolean): List<CardContent> {
        return suspendCoroutine {
            appContentRepository.contentCards(useCache, { cards ->
                it.resume(cards)
            }, { error ->
                it.resumeWithException(SolmenixErrorException(error))
            })
        }
    }

    private fun fetchStatusCard(scope: CoroutineScope, detailedAccount: DetailedAccount, shouldPoll: Boolean) {
        // Runs on the main thread so statusCardJob is read and written on one thread; while an
        // earlier request is unfinished, no new one starts and the earlier shouldPoll value
        // stands.
        MainScope().launch {
            if (statusCardJob?.isCompleted == false) {
                return@launch
            }

            statusCardJob = scope.launch {
                // Both a timeout and a null card from getStatus fall back to the default
                // placeholder.
                val status = withTimeoutOrNull(statusModuleTimeout) {
                    getStatus(detailedAccount, shouldPoll)
                } ?: defaultStatusCard(detailedAccount.isLegacy)

                // A job cancelled by reset does not post, so a card for the previous account
                // cannot appear after a switch.
                if (this.isActive) {
                    statusCard.postValue(status)
                }
            }
        }
    }

    private suspend fun updatePaymentsHistory(
        scope: CoroutineScope,
        customerId: String,
        detailedAccount: DetailedAccount,
        accounts: List<DetailedAccount>,
        useCache: Boolean
    ) {
        // Waits for the main thread, so the payments job is attached before this load completes;
        // a job launched in a completed coroutine is cancelled at once.
        withContext(Dispatchers.Main) {
            // Cancelling first means only the newest payments request can post its result.
            paymentsHistoryJob?.cancel()

            paymentsHistoryJob = scope.launch {
                val activeAccounts = linkedAccounts(detailedAccount, accounts)

                // All linked accounts are fetched in parallel and their lists concatenated in
                // account order; one failure cancels the others and fails this job.
                val allPayments = activeAccounts.map {
                    async {
                        getPaymentsHistory(
                            customerId,
                            it.id,
                            useCache
                        )
                    }
                }.flatMap { it.await() }

                payments.postValue(allPayments)
            }
        }
    }

    private fun linkedAccounts(detailedAccount: DetailedAccount, accounts: List<DetailedAccount>): List<DetailedAccount> {
        return detailedAccount.getSPAYGLinkedAccounts(accounts)
    }

    private fun logHomeViewLoaded() {
        // getAndSet returns the old value, so only the first call sees false and logs.
        if (!isHomeViewLoaded.getAndSet(true)) {
            brazeClient.logHomeViewLoaded()
        }
    }
}
