/*
 * Fetches and submits meter data for the signed-in customer, using SolmenixAPI calls that
 * NetworkManager runs, and keeps agreement meter points in a two-level cache. All four public
 * methods need userPreferences.customerId and report NOT_SIGNED_IN_ERROR through failure without
 * it. A response without data becomes BAD_DATA_ERROR. Agreement meter points are looked up in
 * memory, then in file storage, then in the network manager's response cache, and only then
 * fetched. Any result that reaches the response handler is written back to both cache levels
 * before it is filtered and handed to success.
 */
package com.solmenix.cxr.data.repositories.meters

import android.content.Context
import com.solmenix.cxr.SolmenixApplication
import com.solmenix.cxr.data.repositories.CachingRepository
import com.solmenix.cxr.data.repositories.RepositoryError
import com.solmenix.cxr.data.storage.MemoryCache
import com.solmenix.cxr.data.storage.UserPreferences
import com.solmenix.cxr.data.storage.filestorage.FileStorage
import com.solmenix.cxr.network.NetworkManager
import com.solmenix.cxr.network.model.AgreementMeterPointsResponse
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.SolmenixResponse
import com.solmenix.cxr.network.model.MeterPoint
import com.solmenix.cxr.network.model.MeterPointReadsResponse
import com.solmenix.cxr.network.model.PostMeterReadSubmissionRequest
import com.solmenix.cxr.network.retrofit.SolmenixAPI
import com.solmenix.cxr.utils.JsonParser
import com.squareup.moshi.JsonDataException
import java.io.IOException
import java.util.Date
import timber.log.Timber

/**
 * documentStorage and memoryCache are required by CachingRepository; here both hold agreement
 * meter points under the same per-customer, per-account key.
 */
class StandardMetersRepository(private val networkManager: NetworkManager,
                               private val solmenixAPI: SolmenixAPI,
                               private val userPreferences: UserPreferences,
                               override val documentStorage: FileStorage,
                               override val memoryCache: MemoryCache

) : MetersRepository, CachingRepository {

    /**
     * An explicit account id skips the active-account lookup, but a customer id is still required.
     */
    override fun getAgreementMeterPoints(accountId: String, useCache: Boolean, includeExpired: Boolean, success: (agreementMeterPoints: AgreementMeterPointsResponse) -> Unit, failure: (error: SolmenixError) -> Unit) {
        fetchAgreementMeterPoints(accountId, useCache, includeExpired, success, failure)
    }

    override fun getAgreementMeterPoints(useCache: Boolean, includeExpired: Boolean, success: (agreementMeterPoints: AgreementMeterPointsResponse) -> Unit, failure: (error: SolmenixError) -> Unit) {
        // Without an active account, this fails as NOT_SIGNED_IN_ERROR.
        val accountId = userPreferences.activeAccount.value?.id

        if (accountId != null) {
            fetchAgreementMeterPoints(accountId, useCache, includeExpired, success, failure)
        } else {
            failure(RepositoryError.NOT_SIGNED_IN_ERROR)
        }
    }

    /**
     * Reads are fetched on every call with no caching. A response whose data is null becomes
     * BAD_DATA_ERROR even on the network success path.
     */
    override fun getMeterReads(meterPointId: String, success: (meterPointReads: MeterPointReadsResponse) -> Unit, failure: (error: SolmenixError) -> Unit) {
        userPreferences.customerId?.let {
            val request = solmenixAPI.getMeterReads(it, meterPointId)

            networkManager.enqueue(request, {
                it.data?.let { reads ->
                    success(reads)
                } ?: run {
                    failure(RepositoryError.BAD_DATA_ERROR)
                }
            }, failure)

        } ?: run {
            failure(RepositoryError.NOT_SIGNED_IN_ERROR)
        }
    }

    /**
     * success carries no payload, yet the response must still hold non-null data or the caller
     * gets BAD_DATA_ERROR. Network errors go straight to failure.
     */
    override fun postMeterReads(meterPointId: String, readingSubmissionRequest: PostMeterReadSubmissionRequest, success: () -> Unit, failure: (error: SolmenixError) -> Unit) {
        userPreferences.customerId?.let {
            val call = solmenixAPI.postMeterReads(it, meterPointId, readingSubmissionRequest)

            networkManager.enqueue(call, {
                it?.data?.let {
                    success()
                } ?: run {
                    failure(RepositoryError.BAD_DATA_ERROR)
                }
            }, failure)
        } ?: run {
            failure(RepositoryError.NOT_SIGNED_IN_ERROR)
        }
    }

    private fun fetchAgreementMeterPoints(accountId: String,
                                          useCache: Boolean,
                                          includeExpired: Boolean,
                                          success: (agreementMeterPoints: AgreementMeterPointsResponse) -> Unit,
                                          failure: (error: SolmenixError) -> Unit) {

        // The cache path and the network path share this lambda, so includeExpired filtering works
        // the same whichever source answered. Filtering builds a new response and leaves cached
        // data unfiltered.
        val onMeterPointsReceived =
                { meterPoints: AgreementMeterPointsResponse ->

                    val filteredMeterPoints = if (includeExpired) {
                        meterPoints
                    } else {
                        AgreementMeterPointsResponse(getActiveMeterPoints(meterPoints.results))
                    }
                    success(filteredMeterPoints)
                }

        userPreferences.customerId?.let {
            if (useCache) {
                // The repository's own cache is tried first: memory, then the JSON file.
                cachedAgreementMeterPoints(it, accountId)?.let {
                    onMeterPointsReceived(it)
                    // let is inline, so this return leaves fetchAgreementMeterPoints and skips
                    // both the network cache and the request on a hit.
                    return
                }
            }

            val call = solmenixAPI.getAgreementMeterPoints(customerId = it, accountId = accountId)

            val onResponse =
                    { response: SolmenixResponse<AgreementMeterPointsResponse> ->

                        val receivedMeterPoints = response.data

                        if (receivedMeterPoints != null) {
                            // The cache stores the unfiltered list, so a later call with
                            // includeExpired true still sees expired points.
                            cacheAgreementMeterPoints(
                                    receivedMeterPoints,
                                    customerId = it,
                                    accountId = accountId
                            )

                            onMeterPointsReceived(receivedMeterPoints)
                        } else {
                            failure(RepositoryError.BAD_DATA_ERROR)
                        }
                    }

            if (useCache) {
                // When a cached response exists, the call is never enqueued on this branch; its
                // request URL only serves as the key into the network manager's response cache.
                val cachedMeterPoints = networkManager.cachedResponse(call.request().url.toString())
                        // Type erasure means this cast checks only SolmenixResponse, not its
                        // type argument.
                        as? SolmenixResponse<AgreementMeterPointsResponse>
                if (cachedMeterPoints == null) {
                    networkManager.enqueue(call, onResponse, failure)
                } else {
                    onResponse(cachedMeterPoints)
                }
            } else {
                // With useCache false the request always goes to the network, but its result still
                // overwrites both cache levels.
                networkManager.enqueue(call, onResponse, failure)
            }

        } ?: run {
            failure(RepositoryError.NOT_SIGNED_IN_ERROR)
        }
    }

    // Keeps meter points with no end date or one after the given date
    private fun getActiveMeterPoints(meterPoints: List<MeterPoint>, date: Date = Date()): List<MeterPoint> {
        // after is strict, so a point whose toDate equals date is dropped. With the default date
        // of now, a point ending yesterday is dropped too.
        return meterPoints.filter {
            it.toDate?.after(date) ?: true
        }
    }

    private fun agreementMeterPointsKey(customerId: String, accountId: String): String {
        // For customer c1 and account a2 this gives
        // customer/c1/accounts/a2/agreementMeterPoints.data, used as both file name and memory
        // key.
        return "customer/$customerId/accounts/$accountId/agreementMeterPoints.data"
    }

    /**
     * Memory is checked first. On a miss the file is parsed with Moshi, and parse errors are only
     * logged, so the method returns null and fetchAgreementMeterPoints falls through to the
     * network.
     */
    private fun cachedAgreementMeterPoints(customerId: String, accountId: String, context: Context = SolmenixApplication.instance): AgreementMeterPointsResponse? {
        val key = agreementMeterPointsKey(customerId, accountId)
        (memoryCache.get(key) as? AgreementMeterPointsResponse)?.let {
            return it
        }
        val json = documentStorage.readFromFile(key, context) ?: return null
        var meterPoints: AgreementMeterPointsResponse? = null
        try {
            meterPoints = JsonParser.moshi.adapter<AgreementMeterPointsResponse>(AgreementMeterPointsResponse::class.java).fromJson(json)
        } catch (e: JsonDataException) {
            Timber.e("error parsing JSON for ${AgreementMeterPointsResponse::class}, ${e.localizedMessage}")
        } catch (e: IOException) {
            Timber.e("error parsing JSON for ${AgreementMeterPointsResponse::class}, ${e.localizedMessage}")
        }
        // The parse result is kept in memory so the next lookup can skip the file read.
        memoryCache.put(key, meterPoints)
        return meterPoints
    }

    /**
     * Writes JSON to the file and the object to memory under one key, so both levels match what
     * cachedAgreementMeterPoints reads back.
     */
    private fun cacheAgreementMeterPoints(meterPoints: AgreementMeterPointsResponse, customerId: String, accountId: String, context: Context = SolmenixApplication.instance) {
        val key = agreementMeterPointsKey(customerId, accountId)
        val json = JsonParser.moshi.adapter(AgreementMeterPointsResponse::class.java).toJson(meterPoints)
        documentStorage.saveToFile(json, key, context)
        memoryCache.put(key, meterPoints)
    }
}
