/*
 * Loads a paged activity feed for the active account and the accounts that getSPAYGLinkedAccounts
 * returns for it, and exposes items, loading and refresh state, errors and filters as LiveData.
 * getActivities drives each load. It fetches the account list, starts one activity request per
 * account ID and one meter-point request in parallel, and splits meter-read items with
 * regroupReads. It then appends a page, replaces the list when filters are set, or merges new
 * items in. Any failure in the launched coroutine reaches the handler from getExceptionHandler.
 * resume and pause must be paired, because an account change seen in between clears items and
 * filters and resets paging.
 */
package com.solmenix.cxr.activityfeed

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.solmenix.cxr.accounts.AccountType
import com.solmenix.cxr.business.analytics.AnalyticsEvent
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.business.model.DetailedAccount
import com.solmenix.cxr.business.model.getSPAYGLinkedAccounts
import com.solmenix.cxr.data.repositories.RepositoryError
import com.solmenix.cxr.data.repositories.activityfeed.ActivityItem
import com.solmenix.cxr.data.repositories.activityfeed.ActivityRepository
import com.solmenix.cxr.data.repositories.activityfeed.MeterReadActivityPayload
import com.solmenix.cxr.data.repositories.activityfeed.OnboardingType
import com.solmenix.cxr.data.repositories.customer.CustomerRepository
import com.solmenix.cxr.data.repositories.meters.MetersRepository
import com.solmenix.cxr.meterread.FuelType
import com.solmenix.cxr.meterread.RateName
import com.solmenix.cxr.network.model.Account
import com.solmenix.cxr.network.model.ActivityFeedParameters
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.SolmenixErrorException
import com.solmenix.cxr.network.model.GenericError
import com.solmenix.cxr.network.model.MeterPoint
import com.solmenix.cxr.network.model.NetworkError
import com.solmenix.cxr.presentation.interactors.AccountsInteractor
import com.solmenix.cxr.utils.ValueChangedEvent
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ActivityFeedViewModel constructor(
    private val activityRepository: ActivityRepository,
    private val customerRepository: CustomerRepository,
    private val accountsInteractor: AccountsInteractor,
    private val metersRepository: MetersRepository,
    val analytics: AppAnalytics
) : ViewModel() {

    companion object {
        /**
         * Milliseconds to wait after a cached load before getActivities reloads without the cache.
         */
        private const val refreshDelay: Long = 1000
    }

    /**
     * Last account seen by activeAccountObserver; the first emission is only recorded and resets
     * nothing.
     */
    private var account: Account? = null

    var accountType: AccountType? = null
    /**
     * A new-page request asks for currentPage + 1, and addNewPage increments this after posting;
     * any other request asks for page 0.
     */
    var currentPage: Int = 0
    /**
     * Set true by addNewPage when a page comes back empty; cleared by reset and by a filtered
     * non-page load.
     */
    var loadedLast: Boolean = false

    /**
     * Guards getActivities against overlapping loads; writes use postValue, so a read just after a
     * post may still see the older value.
     */
    var isLoading: MutableLiveData<Boolean> = MutableLiveData(false)
    var refreshingState: ValueChangedEvent<ActivityRefreshingView.RefreshingState> =
        ValueChangedEvent(ActivityRefreshingView.RefreshingState.HIDDEN)
    var activityItems: MutableLiveData<List<ActivityItem>> = MutableLiveData()
    var feedError: MutableLiveData<SolmenixError> = MutableLiveData()
    val activeFilters: MutableLiveData<List<String>> = MutableLiveData()

    /**
     * Only a change to a different non-null account clears the feed, so the next load starts from
     * page 0 with no filters.
     */
    private val activeAccountObserver = Observer<Account> {
        if (account == null) {
            account = it
        } else if (account != it && it != null) {
            account = it
            activityItems.postValue(null)
            activeFilters.postValue(null)
            reset()
        }
    }

    fun resume() {
        // observeForever is not tied to a lifecycle, so pause must remove the observer or account
        // changes keep reaching this ViewModel.
        customerRepository.accountLiveData.observeForever(activeAccountObserver)
    }

    fun pause() {
        customerRepository.accountLiveData.removeObserver(activeAccountObserver)
    }

    fun reset() {
        loadedLast = false
        currentPage = 0
    }

    /**
     * Caches the active account's type and reports exactly one of error or type.
     */
    fun getAccountType(complete: (SolmenixError?, AccountType?) -> Unit) {
        accountsInteractor.activeAccount(true,
            {
                accountType = it.accountType
                complete(null, it.accountType)
            }, {
                complete(it, null)
            })
    }

    class Callback(
        override val success: (List<ActivityItem>) -> Unit,
        override val failure: (SolmenixError) -> Unit,
        override val cacheFailure: () -> Unit
    ) : ActivityRepository.FeedCallBack

    /**
     * Suspends until the repository calls a callback, then returns that account's items or throws
     * the error wrapped for the exception handler; for example, with currentPage 2 a new-page
     * request asks for page 3.
     */
    private suspend fun getActivity(
        newPage: Boolean,
        useCache: Boolean = true,
        accountId: String
    ) = suspendCoroutine<List<ActivityItem>>
    { cont ->
        activityRepository.getActivity(
            ActivityFeedParameters(
                accountId,
                if (newPage) currentPage + 1 else 0,
                activeFilters.value
            ),
            useCache,
            Callback(
                { activity ->
                    cont.resume(activity)
                },
                { error ->
                    cont.resumeWithException(SolmenixErrorException(error))
                },
                {
                    // A cache miss turns the loading indicator on but does not resume, so the
                    // coroutine keeps waiting for success or failure.
                    isLoading.postValue(true)
                }
            )
        )
    }

    private suspend fun getMeterPoints() = suspendCoroutine<List<MeterPoint>> { continuation ->
        metersRepository.getAgreementMeterPoints(true, false,
            { success ->
                continuation.resume(success.results)
            },
            { error ->
                continuation.resumeWithException(SolmenixErrorException(error))
            })
    }

    private suspend fun getAccounts(useCache: Boolean) =
        suspendCoroutine<List<DetailedAccount>> { continuation ->
            accountsInteractor.accounts(useCache, false, { accounts ->
                if (accounts.isEmpty()) {
                    // An empty list fails here with NOT_SIGNED_IN_ERROR; otherwise first in
                    // linkedAccounts would throw NoSuchElementException, which would surface as a
                    // GenericError.
                    continuation.resumeWithException(SolmenixErrorException(RepositoryError.NOT_SIGNED_IN_ERROR))
                } else {
                    continuation.resume(accounts)
                }
            }, {
                continuation.resumeWithException(SolmenixErrorException(it))
            })
        }

    /**
     * Returns null without loading when a load or pull refresh is already running;
     * completionHandler runs on that skip and on success, but not on failure.
     */
    fun getActivities(
        useCache: Boolean = true,
        newPage: Boolean = false,
        scope: CoroutineScope = CoroutineScope(Dispatchers.IO),
        completionHandler: () -> (Unit) = {}
    ): Job? {
        if (isLoading.value == true ||
            refreshingState.value == ActivityRefreshingView.RefreshingState.REFRESHING
        ) {
            completionHandler()
            return null
        }

        feedError.postValue(null)

        // Non-empty filters on a non-page load restart paging so the filtered list is fetched from
        // page 0.
        activeFilters.value?.let {
            if (it.isNotEmpty() && !newPage) {
                currentPage = 0
                loadedLast = false
            }
        }

        // Indicators are shown only for network loads: full loading on an empty list, NEWPAGE for
        // paging, and REFRESHING for a reload over existing items.
        if (!useCache) {
            if (activityItems.value.isNullOrEmpty()) {
                isLoading.postValue(true)
            } else if (newPage) {
                refreshingState.postValue(ActivityRefreshingView.RefreshingState.NEWPAGE)
            } else {
                refreshingState.postValue(ActivityRefreshingView.RefreshingState.REFRESHING)
            }
        }

        return scope.launch(getExceptionHandler(useCache)) {
            // The account list is always read with the cache, whatever useCache says.
            val accountsRequest = async { getAccounts(true) }
            val accountIds = accountsRequest.await()
                .let { linkedAccounts(it) }
                .let { getAccountIds(it) }
            // All per-account requests start before any is awaited, so they run concurrently.
            val tasks = accountIds.map {
                async {
                    getActivity(
                        newPage,
                        useCache,
                        it
                    )
                }
            }

            val metersRequest = async { getMeterPoints() }
            val results = mutableListOf<ActivityItem>()
            // Awaiting in account order concatenates results per account; the sort below fixes the
            // final order.
            tasks.forEach {
                results.addAll(it.await())
            }
            val meterPoints = metersRequest.await()
            val flattened = regroupReads(results, meterPoints)

            val sorted = flattened.sortedBy { it.activityTime }
            if (newPage) {
                addNewPage(sorted)
            } else {
                // A filtered result replaces the list, since merging would keep items the filter
                // excludes.
                val updatedWithFilters = !activeFilters.value.isNullOrEmpty()
                if (updatedWithFilters) {
                    activityItems.postValue(sorted)
                } else {
                    updateActivities(sorted)
                }
            }

            // Read before isLoading is posted false. With useCache true and a list that already
            // had items, isLoading was never posted true, so this is true and a network reload
            // follows after refreshDelay.
            val loadedAll = useCache && isLoading.value == false

            isLoading.postValue(false)

            // After a load that used the cache, wait briefly and then reload without the cache:
            if (loadedAll) {
                delay(refreshDelay)
                // The nested call launches in its own scope and returns at once, so this
                // completionHandler runs about one second later than the data was posted.
                getActivities(useCache = false, newPage = false)
            }
            // Cached loads leave refreshingState untouched.
            if (!useCache && !newPage) {
                refreshingState.postValue(ActivityRefreshingView.RefreshingState.SUCCESS)
            } else if (!useCache && newPage) {
                refreshingState.postValue(ActivityRefreshingView.RefreshingState.HIDDEN)
            }
            // For page loads, currentPage has already been incremented by addNewPage.
            analytics.trackEvent(AnalyticsEvent.ActivityFeed.FetchActivitiesSuccess(currentPage))

            completionHandler()

        }
    }

    /**
     * union drops duplicates by equality: existing [A, B] plus page [B, C] gives A, B and C once
     * each, then sorts by time. currentPage advances even when the page is empty.
     */
    internal fun addNewPage(activities: List<ActivityItem>) {
        loadedLast = activities.isEmpty()
        val nonNullActivities = activityItems.value ?: emptyList()
        val newActivities = activities union nonNullActivities
        activityItems.postValue(newActivities.toList().sortedBy { it.activityTime })
        currentPage++
    }

    /**
     * Appends only items not already present and re-sorts; nothing is posted when there are none,
     * so existing items are never removed here. For example, existing [A, B] and fetched [B, C]
     * posts [A, B, C] sorted.
     */
    internal fun updateActivities(activities: List<ActivityItem>) {
        val existing = activityItems.value
        if (existing != null) {
            val newActivities = activities.filter { !existing.contains(it) }
            if (newActivities.isNotEmpty()) {
                val newList = existing + newActivities
                val sorted = newList.toList().sortedBy { it.activityTime }
                activityItems.postValue(sorted)
            }
        } else {
            // First load: the caller has already sorted the list.
            activityItems.postValue(activities)
        }
    }

    internal fun getAccountIds(accounts: List<DetailedAccount>): List<String> = accounts.map { it.id }

    /**
     * Throws if no account is active; the exception handler then reports a GenericError.
     */
    internal fun linkedAccounts(accounts: List<DetailedAccount>) =
        accounts.first {
            it.isActive
        }.getSPAYGLinkedAccounts(
        accounts
    )

    /**
     * Keeps item order while replacing each meter-read item with the zero or more items
     * createSeparateBubbles returns; other items pass through unchanged.
     */
    internal fun regroupReads(
        activities: List<ActivityItem>,
        meterPoints: List<MeterPoint>
    ) = activities.fold(emptyList<ActivityItem>()) { list, activity ->
        if (activity.payload is MeterReadActivityPayload) {
            list + createSeparateBubbles(meterPoints, activity)
        } else {
            list + activity
        }
    }

    private fun createSeparateBubbles(
        meterPoints: List<MeterPoint>,
        activity: ActivityItem
    ): List<ActivityItem> {

        val flattenedList = mutableListOf<ActivityItem>()
        val payload = activity.payload as MeterReadActivityPayload
        val readValues = payload.readValues

        // Reads sharing both date and source form one group, and each group is handled separately.
        val groupedActivity = readValues.groupBy { listOf(it.date, it.source) }

        // Iterate over the groups and:
        groupedActivity.values.forEach { metersAccepted ->
            // Populate rateName on all meter reads, if possible:
            val meterPoint = meterPoints
                .filter { !it.isSpaygMeter }
                .find { it.meterPointIndustryId == payload.id }
            // Registers of the meter matching the group's first read; null when the meter point or
            // that meter is not found.
            val meterPointMeterRegisters = meterPoint
                ?.meters?.find { it.industryId == metersAccepted.firstOrNull()?.meterIndustryId }
                ?.registers

            metersAccepted.forEach { metersAccepted ->
                val registerAccepted = meterPointMeterRegisters
                    ?.find { it.industryId == metersAccepted.industryId }

                // Sets rateName on the read objects themselves, so the original payload's reads
                // change too; a read without a matching register still gets
                // getRateDisplayName(null).
                metersAccepted.rateName = RateName.getRateDisplayName(registerAccepted?.rateName)
            }

            // once we have rateName, we check if register has more than one rate:
            when (meterPointMeterRegisters?.size) {
                // Reached when the meter point or the meter for the group's first read is missing.
                null -> {
                    // A group without registers gives no bubble; other groups keep theirs
                }
                in 0..1 -> {
                    // With at most one register, each read becomes its own item, ordered by date;
                    // a group of two reads yields two items. meterPoint is non-null here because
                    // the register list came from it.
                    flattenedList.addAll(metersAccepted.sortedBy {
                        it.date
                    }.map { metersAccepted ->
                        activity.copy(payload = MeterReadActivityPayload(
                            payload.id,
                            listOf(metersAccepted),
                            FuelType.valueOf(meterPoint!!.fuelType) ?: FuelType.UNKNOWN
                        ))
                    })
                }
                else -> {
                    // With several registers, the group stays as one item carrying all its reads.
                    flattenedList.add(
                        activity.copy(
                            payload = MeterReadActivityPayload(
                                payload.id,
                                metersAccepted,
                                FuelType.valueOf(meterPoint!!.fuelType) ?: FuelType.UNKNOWN
                            )
                        )
                    )
                }
            }
        }
        return flattenedList
    }

    fun shouldShowOnboarding(accountType: AccountType): OnboardingType =
        activityRepository.shouldShowOnboarding(accountType)

    fun setOnboardingShown(accountType: AccountType) =
        activityRepository.setOnboardingShown(accountType)

    /**
     * Other exceptions become a GenericError with their message. Only network loads change
     * refreshingState: a NetworkError disables refresh and any other error shows FAILURE.
     */
    private fun getExceptionHandler(useCache: Boolean): CoroutineExceptionHandler {
        val exceptionHandler = CoroutineExceptionHandler { _, exception ->
            val error = if (exception is SolmenixErrorException) {
                exception.error
            } else {
                GenericError(exception.localizedMessage ?: "unknown error")
            }
            analytics.trackEvent(AnalyticsEvent.ActivityFeed.FetchActivitiesFailure(), error)
            feedError.postValue(error)
            isLoading.postValue(false)
            if (!useCache) {
                val refreshState = if (error is NetworkError) {
                    ActivityRefreshingView.RefreshingState.DISABLED
                } else {
                    ActivityRefreshingView.RefreshingState.FAILURE
                }
                refreshingState.postValue(refreshState)
            }
        }
        return exceptionHandler
    }
}
