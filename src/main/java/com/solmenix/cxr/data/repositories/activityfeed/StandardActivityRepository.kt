/*
 * Serves an account's activity feed from the memory cache, then a stored JSON file, then the
 * remote API, and reports results through a FeedCallBack. getActivity needs a signed-in customer
 * id. With useCache it returns early on a cache hit; on a miss it signals cacheFailure and goes on
 * to the network. The caller's filter names are turned into activity types, payment statuses and a
 * query map by the three public helpers. Only unfiltered first pages are written back to both
 * caches, under one key. Onboarding state is kept apart, in a stored file of account type names
 * and an in-memory list rebuilt on each read.
 */
package com.solmenix.cxr.data.repositories.activityfeed

import android.content.Context

import com.solmenix.cxr.accounts.AccountType
import com.solmenix.cxr.activityfeed.filter.FeedFilter
import com.solmenix.cxr.data.repositories.CachingRepository
import com.solmenix.cxr.data.repositories.RepositoryError
import com.solmenix.cxr.data.storage.MemoryCache
import com.solmenix.cxr.data.storage.UserPreferences
import com.solmenix.cxr.data.storage.filestorage.FileStorage
import com.solmenix.cxr.network.NetworkManager
import com.solmenix.cxr.network.model.ActivityFeedParameters
import com.solmenix.cxr.network.retrofit.SolmenixAPI
import com.solmenix.cxr.utils.JsonParser
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Types
import java.io.IOException

import timber.log.Timber

/**
 * Responsible for retrieving ActivityItems from remote api or cache
 *
 */
class StandardActivityRepository(
    val context: Context,
    private val networkManager: NetworkManager,
    private val solmenixAPI: SolmenixAPI,
    private val userPreferences: UserPreferences,
    override val memoryCache: MemoryCache,
    override val documentStorage: FileStorage
) : CachingRepository, ActivityRepository {

    /**
     * Shared by highestPriorityTutorialShown, which rebuilds it from the file, and
     * setOnboardingShown, which appends to it and writes it back.
     */
    private val onBoardingShown: MutableList<AccountType> = mutableListOf()
    private val onBoardingKey = "onBoardingAccountsShown.data"

    override fun getActivity(
        parameters: ActivityFeedParameters,
        useCache: Boolean,
        callback: ActivityRepository.FeedCallBack
    ) {
        // Without a customer id neither cache nor network is touched and the callback gets
        // NOT_SIGNED_IN_ERROR.
        userPreferences.customerId?.let { customerId ->
            if (useCache) {
                val cacheKey = activityCacheKey(customerId, parameters.accountId)
                val type = Types.newParameterizedType(List::class.java, ActivityItem::class.java)
                // memory cache first, then the stored file
                @Suppress("UNCHECKED_CAST")
                val cached = memoryCache.get(cacheKey) as? List<ActivityItem>
                    ?: documentStorage.readFromFile(cacheKey, context)?.let { json ->
                        val parsed: List<ActivityItem>? = try {
                            // A JSON parse failure falls through to null, which counts as a cache
                            // miss.
                            JsonParser.moshi.adapter<List<ActivityItem>>(type).fromJson(json)
                        } catch (e: JsonDataException) {
                            Timber.e("error parsing JSON for ${List::class}, ${e.localizedMessage}")
                            null
                        } catch (e: IOException) {
                            Timber.e("error parsing JSON for ${List::class}, ${e.localizedMessage}")
                            null
                        }
                        // Keeping the parsed file in memory lets the next call skip the file read.
                        memoryCache.put(cacheKey, parsed)
                        parsed
                    }
                // A hit returns before any network call. On a miss the callback hears cacheFailure
                // first and later success or failure from the network.
                cached?.let {
                    callback.success(it)
                    return
                }
                callback.cacheFailure()
            }

            // Enum valueOf throws IllegalArgumentException for a name that matches no FeedFilter.
            val selectedFilters = parameters.filters?.map { FeedFilter.valueOf(it) }
            val types = selectedFilters?.let {
                getActivityTypes(listOf(FeedFilter.BILL, FeedFilter.PAYMENTS, FeedFilter.TOP_UPS,
                    FeedFilter.REFUNDS, FeedFilter.METER_READS, FeedFilter.OTHER ).intersect(it))
            }
            // With null filters the types and payment statuses are empty, and getParameters gets
            // an empty list, so meter-reads.status=accepted is sent.
            val activity = solmenixAPI.getActivity(
                customerId, types ?: listOf(),
                getPaymentStatus(selectedFilters),
                getParameters(selectedFilters ?: listOf(), parameters.accountId, limit, parameters.currentPage)
            )

            // Network errors go straight to callback.failure. A response without data becomes
            // BAD_DATA_ERROR.
            networkManager.enqueue(activity,
                { response ->
                    response.data?.filterNotNull()?.let { activityItems ->
                        if (parameters.currentPage == 0 && parameters.filters.isNullOrEmpty()) {
                            // only cache if no filters
                            val cacheKey = activityCacheKey(customerId, parameters.accountId)
                            // The same key serves both the write and the cache lookup in
                            // getActivity, so an unfiltered first-page fetch refreshes what a
                            // later cached call reads.
                            documentStorage.saveToFile(
                                JsonParser.moshi.adapter(List::class.java).toJson(activityItems),
                                cacheKey,
                                context
                            )
                            memoryCache.put(cacheKey, activityItems)
                        }
                        callback.success(activityItems)
                    } ?: callback.failure(RepositoryError.BAD_DATA_ERROR)
                },
                callback.failure)
        } ?: callback.failure(RepositoryError.NOT_SIGNED_IN_ERROR)
    }

    /**
     * Example: customer "42" and account "A1" give "customer/42/account/A1/activity.data".
     */
    private fun activityCacheKey(customerId: String, accountId: String?): String =
        "customer/$customerId/account/$accountId/activity.data"

    /**
     * No stored type gives FULL. If DEFAULT is the first stored type and SPAYG is requested, the
     * result is PARTIAL. Every other case gives NONE.
     */
    override fun shouldShowOnboarding(accountType: AccountType): OnboardingType {
        highestPriorityTutorialShown()?.let {
            return when {
                it == AccountType.DEFAULT && accountType == AccountType.SPAYG -> OnboardingType.PARTIAL
                else -> OnboardingType.NONE
            }
        } ?: return OnboardingType.FULL
    }

    /**
     * Priority follows the declaration order of AccountType.values(): the first declared type
     * whose name appears anywhere in the file text wins.
     */
    private fun highestPriorityTutorialShown(): AccountType? {
        onBoardingShown.clear()
        val document = documentStorage.readFromFile(onBoardingKey, context)
        AccountType.values().forEach {
            document?.let { file ->
                if (file.contains(it.name)) {
                    onBoardingShown.add(it)
                }
            }
        }
        return onBoardingShown.firstOrNull()
    }

    /**
     * The file is rewritten from the in-memory list alone, so types stored earlier survive only if
     * highestPriorityTutorialShown has already loaded them into it.
     */
    override fun setOnboardingShown(accountType: AccountType) {
        onBoardingShown.add(accountType)
        documentStorage.saveToFile(
            JsonParser.moshi.adapter(List::class.java).toJson(onBoardingShown.distinct()),
            onBoardingKey,
            context
        )
    }

    /**
     * Filters outside the six top-level categories are dropped. Example: {BILL, TU_GAS} gives
     * [BILL.parameterValue]. distinct collapses categories that share a parameterValue.
     */
    fun getActivityTypes(parameters: Set<FeedFilter>): List<String> {
        return listOf(
            FeedFilter.BILL,
            FeedFilter.PAYMENTS,
            FeedFilter.TOP_UPS,
            FeedFilter.REFUNDS,
            FeedFilter.METER_READS,
            FeedFilter.OTHER
        ).intersect(parameters).map { it.parameterValue }.distinct()
    }

    /**
     * Only REFUNDS, without PAYMENTS or TOP_UPS, gives the refund statuses. PAYMENTS or TOP_UPS
     * without REFUNDS gives success, failed and unknown. A mix of both, neither, or null gives an
     * empty list.
     */
    fun getPaymentStatus(parameters: List<FeedFilter>?): List<String> = when {
        parameters?.let { it.contains(FeedFilter.REFUNDS)
                && (!it.contains(FeedFilter.PAYMENTS) )
                && (!it.contains(FeedFilter.TOP_UPS))
        } == true -> listOf("full-refund", "partial-refund")
        parameters?.let {
            (it.contains(FeedFilter.PAYMENTS)
                    || it.contains(FeedFilter.TOP_UPS))
                    && (!it.contains(FeedFilter.REFUNDS))
        } == true -> listOf("success", "failed", "unknown")
        else -> listOf()
    }

    fun getParameters(
        parameters: List<FeedFilter>,
        accountId: String,
        limit: Int,
        currentPage: Int
    ): Map<String, String> {
        // A linked map keeps the query keys in insertion order.
        val params = linkedMapOf<String, String>()

        // If both TOP_UPS and PAYMENTS are selected, or neither is, no is-topup key is sent.
        when {
            parameters.contains(FeedFilter.TOP_UPS) && !parameters.contains(FeedFilter.PAYMENTS)  -> params["payments.is-topup"] =
                "true"
            parameters.contains(FeedFilter.PAYMENTS) && !parameters.contains(FeedFilter.TOP_UPS) -> params["payments.is-topup"] =
                "false"
        }

        // xor holds only when exactly one top-up fuel is chosen, so first always finds that
        // filter. Both or neither sends no fuel-type key.
        if (parameters.contains(FeedFilter.TU_GAS) xor parameters.contains(FeedFilter.TU_ELEC)) {
            val value = parameters.first { it == FeedFilter.TU_ELEC || it == FeedFilter.TU_GAS }.parameterValue
            params["payments.fuel-type"] = value
        }

        if (parameters.contains(FeedFilter.MR_ELECTRICITY) xor parameters.contains(FeedFilter.MR_GAS)) {
            val value = parameters.first { it == FeedFilter.MR_ELECTRICITY || it == FeedFilter.MR_GAS }.parameterValue
            params["meter-reads.fuel-type"] = value
        }

        // An empty filter list, or any meter-read fuel filter, restricts meter reads to accepted
        // ones.
        if (parameters.isEmpty() || parameters.contains(FeedFilter.MR_ELECTRICITY) || parameters.contains(FeedFilter.MR_GAS)) {
            params["meter-reads.status"] = "accepted"
        }

        // Example: page 2 with a limit of 20 gives offset 40.
        params["offset"] = (currentPage*limit).toString()
        params["account-id"] = accountId
        params["limit"] = limit.toString()
        return params
    }

    companion object {
        /**
         * Page size, used both as limit and as the offset multiplier.
         */
        private const val limit = 20

    }
}
