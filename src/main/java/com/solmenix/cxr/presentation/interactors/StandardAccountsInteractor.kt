/*
 * Loads a customer's accounts from a customer repository and enriches each with its agreements and
 * meter points, delivering the results through `complete` or `failure` callbacks. Both public
 * entry points launch a coroutine in the caller's scope and turn callback-style repository calls
 * into suspending calls. Repository failures are wrapped in `ApiException`, thrown out of the
 * suspension, and mapped back to a `SolmenixError` by a `CoroutineExceptionHandler`. Agreements
 * and meter points for each account are fetched concurrently.
 */
package com.solmenix.cxr.presentation.interactors

import com.solmenix.cxr.business.model.DetailedAccount
import com.solmenix.cxr.business.model.StandardDetailedAccount
import com.solmenix.cxr.data.removeDuplicateSPAYGAccounts
import com.solmenix.cxr.data.repositories.customer.CustomerRepository
import com.solmenix.cxr.data.repositories.meters.MetersRepository
import com.solmenix.cxr.network.model.Account
import com.solmenix.cxr.network.model.AccountStatus
import com.solmenix.cxr.network.model.AccountsError
import com.solmenix.cxr.network.model.AgreementMeterPointsResponse
import com.solmenix.cxr.network.model.AgreementsResponse
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.GenericError
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class StandardAccountsInteractor(
    private val customerRepository: CustomerRepository,
    private val metersRepository: MetersRepository
) : AccountsInteractor {

    override fun accounts(
        useCache: Boolean,
        removeDuplicates: Boolean,
        complete: (List<DetailedAccount>) -> Unit,
        failure: (SolmenixError) -> Unit,
        dataLoadingScope: CoroutineScope
    ) {
        // Turns a thrown `ApiException` back into the repository's own error for `failure`; any
        // other exception is reported as a generic error instead.
        val errorHandler = CoroutineExceptionHandler { _, exception ->
            when (exception) {
                is ApiException -> failure(exception.error)
                else -> failure(GenericError("unknown error"))
            }
        }
        dataLoadingScope.launch(errorHandler) {
            val accounts = getAccounts(useCache)
            if (accounts.isEmpty()) {
                failure(AccountsError(AccountsError.Type.MISSING_ACCOUNT))
                return@launch
            }
            val activeAccountId = customerRepository.activeAccount?.id
            // Cancelled accounts are dropped before any detail requests, so no agreement or meter
            // point calls are made for them.
            val activeAccounts = accounts.filterNot { it.status == AccountStatus.CANCELLED }
            // Every fetch is started before any is awaited, so they run concurrently; if one
            // throws, the launched coroutine fails and the handler reports it.
            val jobs = activeAccounts.map {
                it to async { getAgreementsAndMeterPoints(it.id, useCache) }
            }
            // Awaiting in list order keeps results aligned with `activeAccounts`: with accounts A,
            // B, C where B is cancelled, two jobs start and the result is [A, C].
            val jobResult = jobs.map {
                val agreementsAndPoints = it.second.await()
                StandardDetailedAccount(
                    it.first,
                    agreementsAndPoints.first.results,
                    agreementsAndPoints.second.results,
                    activeAccountId == it.first.id
                )
            }
            // If every account was cancelled, `jobResult` is empty and `all` returns true on an
            // empty list, so NO_ACTIVE_ACCOUNT is reported here.
            if (jobResult.all { it.status == AccountStatus.LONG_CLOSED }) {
                failure(AccountsError(AccountsError.Type.NO_ACTIVE_ACCOUNT))
                return@launch
            }
            val supportedAccounts = jobResult.filterSupportedAccounts(removeDuplicates).also {
                if (jobResult.isEmpty()) {
                    failure(AccountsError(AccountsError.Type.UNSUPPORTED_ACCOUNT))
                    return@launch
                }
            }
            complete(supportedAccounts)
        }
    }

    override fun activeAccount(
        useCache: Boolean,
        complete: (DetailedAccount) -> Unit,
        failure: (SolmenixError) -> Unit,
        dataLoadingScope: CoroutineScope
    ) {
        val errorHandler = CoroutineExceptionHandler { _, exception ->
            when (exception) {
                is ApiException -> failure(exception.error)
                else -> failure(GenericError("unknown error"))
            }
        }

        dataLoadingScope.launch(errorHandler) {
            val accounts = getAccounts(useCache)
            val id = customerRepository.activeAccount?.id

            // Account ids are non-null strings, so when no active account is stored, `id` is null,
            // nothing matches and NO_ACTIVE_ACCOUNT is reported.
            val activeAccount = accounts.find { it.id == id } ?: run {
                failure(AccountsError(AccountsError.Type.NO_ACTIVE_ACCOUNT))
                return@launch
            }

            // Only the active account's details are fetched, and the result is always flagged as
            // active.
            val agreementsAndPoints = getAgreementsAndMeterPoints(activeAccount.id, useCache)
            complete(
                StandardDetailedAccount(
                    activeAccount,
                    agreementsAndPoints.first.results,
                    agreementsAndPoints.second.results,
                    true
                )
            )
        }
    }

    /**
     * Carries a repository error across the suspension point as an exception, so the error handler
     * can pass the original error to `failure`.
     */
    class ApiException(val error: SolmenixError) : Error()

    /**
     * Bridges the callback API to a suspending call; the repository must invoke exactly one of
     * `success` or `failure`, exactly once, because resuming a continuation twice throws.
     */
    private suspend fun getAccounts(useCache: Boolean): List<Account> =
        suspendCoroutine { continuation ->
            customerRepository.getAccounts(
                useCache = useCache,
                success = { continuation.resume(it) },
                failure = { continuation.resumeWithException(ApiException(it)) }
            )
        }

    /**
     * `coroutineScope` runs both requests concurrently and waits for both; if either throws, the
     * other is cancelled and the exception propagates to the caller.
     */
    private suspend fun getAgreementsAndMeterPoints(
        accountId: String,
        useCache: Boolean
    ): Pair<AgreementsResponse, AgreementMeterPointsResponse> = coroutineScope {
        val agreements = async { getAgreements(accountId, useCache) }
        val meterPoints = async { getMeterPoints(accountId, useCache) }
        agreements.await() to meterPoints.await()
    }

    /**
     * Suspends until the repository calls back; a failure is rethrown as `ApiException`, following
     * the same pattern as `getAccounts`.
     */
    private suspend fun getAgreements(
        accountId: String,
        useCache: Boolean
    ): AgreementsResponse =
        suspendCoroutine { continuation ->
            customerRepository.getAgreements(
                accountId = accountId,
                useCache = useCache,
                success = {
                    continuation.resume(it)
                },
                failure = {
                    continuation.resumeWithException(ApiException(it))
                }
            )
        }

    /**
     * Passes includeExpired = true, so inactive meter points are included in the result.
     */
    private suspend fun getMeterPoints(
        accountId: String,
        useCache: Boolean
    ): AgreementMeterPointsResponse =
        suspendCoroutine { continuation ->
            metersRepository.getAgreementMeterPoints(
                accountId = accountId,
                useCache = useCache,
                includeExpired = true,
                success = {
                    continuation.resume(it)
                },
                failure = {
                    continuation.resumeWithException(ApiException(it))
                }
            )
        }

    /**
     * Copies the receiver into a new mutable list, then applies `removeDuplicateSPAYGAccounts`
     * only when `removeDuplicates` is true; otherwise the copy is returned unchanged.
     */
    private fun List<DetailedAccount>.filterSupportedAccounts(
        removeDuplicates: Boolean
    ): List<DetailedAccount> {
        val accounts = mutableListOf<DetailedAccount>()
        this.forEach { accounts.add(it) }
        return if (removeDuplicates) {
            accounts.removeDuplicateSPAYGAccounts()
        } else accounts
    }
}
