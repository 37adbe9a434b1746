/*
 * Loads the startup data by running several fetches at once in one coroutine, then posts the
 * accounts list through dataLoaded after every fetch and a minimum delay have finished. Only the
 * accounts fetch can fail the batch. Its error reaches exceptionHandler and is posted through
 * dataError, while the other fetches turn their failures into null. Work on the default scope runs
 * under loadingJob, which onCleared cancels. Callers start a run with loadData and observe the two
 * events.
 */
package com.solmenix.cxr.preload

import android.content.Context
import androidx.lifecycle.ViewModel
import com.solmenix.cxr.business.client.featureflag.FeatureFlagClient
import com.solmenix.cxr.business.model.DetailedAccount
import com.solmenix.cxr.data.repositories.customer.CustomerRepository
import com.solmenix.cxr.data.repositories.help.HelpRepository
import com.solmenix.cxr.data.repositories.spreadtheword.SpreadTheWordRepository
import com.solmenix.cxr.network.model.AccountsError
import com.solmenix.cxr.network.model.Customer
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.SolmenixErrorException
import com.solmenix.cxr.network.model.GenericError
import com.solmenix.cxr.network.model.HelpContent
import com.solmenix.cxr.network.model.ReferAFriendResponse
import com.solmenix.cxr.presentation.interactors.AccountsInteractor
import com.solmenix.cxr.utils.SingleLiveEvent
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class PreloadViewModel constructor(
    private val customerRepository: CustomerRepository,
    private val accountsInteractor: AccountsInteractor,
    private val spreadTheWordRepository: SpreadTheWordRepository,
    private val helpRepository: HelpRepository,
    private val featureFlagClient: FeatureFlagClient
) :
    ViewModel() {

    companion object {
        /**
         * The value is in milliseconds, since it is passed to delay, so 3 * 1000 gives a
         * three-second floor.
         */
        private const val DefaultMinWaitTime: Long = 3 * 1000;
    }

    val dataLoaded: SingleLiveEvent<List<DetailedAccount>> = SingleLiveEvent()
    val dataError: SingleLiveEvent<SolmenixError> = SingleLiveEvent()

    /**
     * Runs when the launched coroutine fails, which happens here when getAccounts throws. An
     * AccountsError wrapped in SolmenixErrorException is posted as it is, and any other throwable
     * becomes a GenericError.
     */
    private val exceptionHandler =
        CoroutineExceptionHandler { coroutineContext, throwable ->
            val solmenixError =
                ((throwable as? SolmenixErrorException)?.error as? AccountsError)
                    ?: GenericError("preload failed to load accounts", "failed", 0)
            dataError.postValue(solmenixError)
        }

    /**
     * A supervisor, so one failed run does not cancel this shared job and make later loadData
     * calls on the default scope cancel at once.
     */
    private val loadingJob = SupervisorJob()

    override fun onCleared() {
        loadingJob.cancel()
        super.onCleared()
    }

    /**
     * Clears any earlier error, then returns the launched Job so callers can join or cancel it. A
     * custom dataLoadingScope is not tied to loadingJob, so onCleared does not cancel it.
     */
    fun loadData(context: Context?, minWaitTime: Long = DefaultMinWaitTime, dataLoadingScope: CoroutineScope = CoroutineScope(Dispatchers.IO + loadingJob)): Job {
        dataError.value = null
        return dataLoadingScope.launch(exceptionHandler) {
            val accountsDeferred = async { getAccounts() }
            val commands = listOf(
                accountsDeferred,
                async {
                    // Without a customer id, the referral fetch is skipped and yields null.
                    val customerId = customerRepository.customerId
                            ?: return@async null
                    getReferAFriend(customerId)
                },
                async { getCustomer() },
                async { if (context == null) null else cacheHelp(context) },
                async { minimumWait(minWaitTime) },
                async { loadFeatureFlagging(customerRepository.customerId) }
            )
            // Awaiting every deferred makes dataLoaded fire only after all fetches and the minimum
            // wait have ended. The results other than the accounts are not used here.
            commands.map { it.await() }
            // The accounts deferred has already completed by this point, so this only reads the
            // list again.
            dataLoaded.postValue(accountsDeferred.await())
        }
    }

    private suspend fun getAccounts(): List<DetailedAccount> = suspendCancellableCoroutine {
        // A failure resumes with an exception, which fails the launch and reaches
        // exceptionHandler.
        accountsInteractor.accounts(false, true, { accountList -> it.resume(accountList) }, { error -> it.resumeWithException(SolmenixErrorException(error)) })
    }

    private suspend fun cacheHelp(context: Context): List<HelpContent>? = suspendCancellableCoroutine {
        // An error resumes with null, so a failed help fetch never stops the preload.
        helpRepository.getHelp(context, false, { t ->
            it.resume(t)
        }, { _ ->
            it.resume(null)
        })
    }

    private suspend fun getCustomer(): Customer? = suspendCancellableCoroutine {
        customerRepository.getCustomer({ t ->
            it.resume(t)
        }, { _ ->
            it.resume(null)
        })
    }


    private suspend fun getReferAFriend(customerId: String): ReferAFriendResponse? =
        suspendCancellableCoroutine {
            spreadTheWordRepository.getReferAFriend(customerId, true, { t ->
                it.resume(t)
            }, { _ ->
                it.resume(null)
            })
        }

    /**
     * A zero or negative minWaitTime adds no delay.
     */
    private suspend fun minimumWait(minWaitTime: Long) = withContext(Dispatchers.IO) {
        if (minWaitTime > 0) {
            delay(minWaitTime)
        }
    }

    /**
     * Sets the customer id, which may be null, before waiting. The suspension ends only when
     * onReady calls back, so the preload waits for flags with no timeout or error path here.
     */
    private suspend fun loadFeatureFlagging(customerId: String?) : Boolean {
        featureFlagClient.setCustomerId(customerId)
        return suspendCancellableCoroutine { cont ->
            featureFlagClient.onReady {
                cont.resume(true)
            }
        }
    }
}
