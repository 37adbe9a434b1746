/*
 * Loads a customer's saved payment cards and deletes cards, exposing the results and loading state
 * as LiveData. update refreshes the active account and fetches the cards in two concurrent
 * coroutines, turning the repository callbacks into suspend results. Success or failure then sets
 * the loading flags and either paymentCards or loadError. hasLoaded decides whether a refresh
 * raises isLoading or isUpdating. deleteCard works directly with repository callbacks and edits
 * the cached list in place.
 */
package com.solmenix.cxr.payments.selectcard

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.solmenix.cxr.business.model.SavedPaymentMethod
import com.solmenix.cxr.data.repositories.customer.CustomerRepository
import com.solmenix.cxr.data.repositories.payments.PaymentsRepository
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.SolmenixErrorException
import com.solmenix.cxr.network.model.GenericError
import com.solmenix.cxr.presentation.interactors.AccountsInteractor
import com.solmenix.cxr.utils.SingleLiveEvent
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class SelectCardViewModel(
    private val customerRepository: CustomerRepository,
    private val accountsInteractor: AccountsInteractor,
    private val paymentsRepository: PaymentsRepository
) : ViewModel() {

    /**
     * Set to true only after both load tasks succeed; until then update raises isLoading rather
     * than isUpdating.
     */
    var hasLoaded = false

    var isInEditMode = false

    var isLoading = MutableLiveData(false)

    var isUpdating = MutableLiveData(false)

    var paymentCards = MutableLiveData<List<SavedPaymentMethod>>()

    var loadError = SingleLiveEvent<SolmenixError>()

    var deleteCardSuccess = SingleLiveEvent<Boolean>()

    var deleteCardError = SingleLiveEvent<SolmenixError>()

    /**
     * Returns the launched Job so a caller can join or cancel it. Each call that uses the default
     * argument creates a new IO scope.
     */
    fun update(dataLoadingScope: CoroutineScope = CoroutineScope(Dispatchers.IO)): Job {
        if (hasLoaded) {
            isUpdating.postValue(true)
        } else {
            isLoading.postValue(true)
        }

        // Any failure from either task ends here. Repository errors come wrapped as
        // SolmenixErrorException; anything else becomes a generic error. Both flags are cleared
        // either way.
        return dataLoadingScope.launch(CoroutineExceptionHandler { _, exception ->
            if (exception is SolmenixErrorException) {
                updateFromLoadError(exception.error)
            } else {
                updateFromLoadError(
                    GenericError(
                        message = "Error loading saved cards data",
                        status = "failed",
                        code = 0
                    )
                )
            }
        }) {
            // Both tasks start before either is awaited, so they run concurrently. An exception in
            // either async child fails the parent launch, and the handler above then receives it.
            val customerTask = async {
                updateCustomer()
            }
            val cardsLoadTask = async {
                loadCards()
            }
            val customerResponse = customerTask.await()
            if (!customerResponse) {
                return@launch
            }

            // Only a true result clears the flags. For example, on the first call isLoading
            // becomes true, a success clears it and sets hasLoaded, and the next call raises
            // isUpdating instead.
            val cardsLoadResponse = cardsLoadTask.await()
            if (cardsLoadResponse) {
                isUpdating.postValue(false)
                isLoading.postValue(false)
                hasLoaded = true
            }

        }
    }

    // Resolves to false when there is no customer or active account to load cards for
    private suspend fun loadCards(): Boolean =
        suspendCoroutine { coroutine ->
            val customerId = customerRepository.customerId
            val accountId = customerRepository.activeAccount?.id

            if (customerId != null && accountId != null) {
                paymentsRepository.savedCards(
                    customerId,
                    accountId,
                    { _, paymentMethods ->
                        paymentCards.postValue(paymentMethods)
                        coroutine.resumeWith(Result.success(true))
                    },
                    { coroutine.resumeWith(Result.failure(SolmenixErrorException(it))) }
                )
            } else {
                coroutine.resumeWith(Result.success(false))
            }
        }

    private suspend fun updateCustomer(): Boolean =
        suspendCoroutine { coroutine ->
            accountsInteractor.activeAccount(
                false,
                complete = { coroutine.resumeWith(Result.success(true)) },
                failure = { coroutine.resumeWith(Result.failure(SolmenixErrorException(it))) }
            )
        }

    /**
     * Clears both flags whichever one was raised, so the handler needs no knowledge of hasLoaded.
     */
    private fun updateFromLoadError(error: SolmenixError) {
        isUpdating.postValue(false)
        isLoading.postValue(false)
        loadError.postValue(error)

    }

    fun toggleEditMode() {
        isInEditMode = !isInEditMode
    }

    /**
     * Does nothing when either id is missing: no success or error event is posted. Both callbacks
     * clear isUpdating, but this method never sets it.
     */
    fun deleteCard(card: SavedPaymentMethod) {
        val customerId = customerRepository.customerId
        val accountId = customerRepository.activeAccount?.id
        if (customerId != null && accountId != null) {
            paymentsRepository.deleteCard(
                customerId,
                accountId,
                card,
                {
                    // minus drops only the first element equal to card. If the list was never
                    // loaded, value is null and null is posted.
                    paymentCards.postValue(paymentCards.value?.minus(card))
                    deleteCardSuccess.postValue(true)
                    isUpdating.postValue(false)
                },
                { error ->
                    deleteCardError.postValue(error)
                    isUpdating.postValue(false)
                }
            )
        }
    }
}
