/*
 * Backs a payment screen: it merges account data, card choices and amounts into LiveData for the
 * UI, and submits payments through the payments repository. Each account update, from
 * observeAccount or load, sets the payment status, the balance, the default amount and a
 * default-card lookup. isLoaded becomes true once Google Pay support is known and the default card
 * has been posted. The createPayment functions suspend until the repository calls back, then
 * return the response or throw SolmenixErrorException. paymentCompleted should follow a successful
 * payment, because it reads the current selection to update the stored default card.
 */
package com.solmenix.cxr.payments.makeapayment

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.solmenix.cxr.business.model.NewPaymentCard
import com.solmenix.cxr.business.model.PaymentCardCreateParams
import com.solmenix.cxr.business.model.PaymentCardInterface
import com.solmenix.cxr.business.model.PaymentCardSavedParams
import com.solmenix.cxr.business.model.PaymentEnabledStatus
import com.solmenix.cxr.business.model.PaymentSubmissionResponse
import com.solmenix.cxr.business.model.SavedPaymentMethod
import com.solmenix.cxr.business.model.TopUpMeterProduct
import com.solmenix.cxr.data.repositories.customer.CustomerRepository
import com.solmenix.cxr.data.repositories.payments.PaymentsRepository
import com.solmenix.cxr.network.model.Account
import com.solmenix.cxr.network.model.AccountStatus
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.SolmenixErrorException
import com.solmenix.cxr.network.model.GenericError
import com.solmenix.cxr.utils.LiveDataReducer
import com.google.android.gms.wallet.PaymentData
import com.stripe.android.model.PaymentMethodCreateParams
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import org.json.JSONObject
import timber.log.Timber
import java.util.Locale

private typealias SuccessCallback = (PaymentSubmissionResponse) -> Unit
private typealias PaymentErrorCallback = (SolmenixError) -> Unit

class MakePaymentViewModel(
    private val customerRepository: CustomerRepository,
    private val paymentsRepository: PaymentsRepository,
    private val googlePayRepository: GooglePayRepository
) : ViewModel() {
    private var currentAccount: Account? = null
    private val defaultCard = MutableLiveData<SavedPaymentMethod>()
    private val savedCard = MutableLiveData<PaymentCardInterface>()
    private val newCard = MutableLiveData<PaymentCardInterface>()
    /**
     * A new card beats a saved card, which beats the default card; if all three are null, there is
     * no card.
     */
    private val paymentCard = LiveDataReducer.create(newCard, savedCard, defaultCard) { new, saved, default -> new ?: saved ?: default }

    /**
     * Null means support is not yet known, and isLoaded waits until this is non-null.
     */
    val isGooglePaySupported = MutableLiveData<Boolean>(null)
    private val isGooglePaySelected = MutableLiveData<Boolean>()
    val isRefreshing = MutableLiveData(false)

    val paymentEnabled = MutableLiveData(PaymentEnabledStatus.ALLOWED)
    /**
     * Selection is tri-state: with support true, an unset (null) choice still picks Google Pay.
     * false picks the card, unless the card is null. With support false or null, the card option
     * is used even when its card is null.
     */
    val paymentMethod = LiveDataReducer.create(isGooglePaySupported, isGooglePaySelected, paymentCard) { isGooglePaySupported, isGooglePaySelected, card ->
        if (isGooglePaySupported == true && (isGooglePaySelected != false || card == null)) PaymentOption.GooglePayOption else PaymentOption.CardPaymentOption(card)
    }
    val accountBalance = MutableLiveData(0.0)

    private val userPaymentAmount = MutableLiveData<Double?>(null)
    private val accountPaymentAmount = MutableLiveData<Double?>(null)
    private val topUpAmount = MutableLiveData<Double?>(null)
    /**
     * Top-up beats user entry, which beats the account default, e.g. top-up null, user 12.5,
     * account 40 gives 12.5; all null gives 0.0.
     */
    val paymentAmount = LiveDataReducer.create(userPaymentAmount, accountPaymentAmount, topUpAmount) { userEnteredAmount, defaultAmount, topUpAmount ->
        topUpAmount ?: userEnteredAmount ?: defaultAmount ?: 0.0
    }

    /**
     * Any posted value, null included, maps to true, so a failed or skipped card lookup still
     * counts as loaded.
     */
    private val defaultCardLoaded = Transformations.map(defaultCard) { true }
    val isLoaded = LiveDataReducer.create(isGooglePaySupported, defaultCardLoaded) { gpIsSupported, cardLoaded -> gpIsSupported != null && cardLoaded == true }

    var topUpMeterProduct: TopUpMeterProduct? = null

    fun observeAccount(lifecycleOwner: LifecycleOwner) {
        // Null accounts are ignored, so the last values stay in place.
        customerRepository.accountLiveData.observe(lifecycleOwner, { account ->
            if (account != null) {
                updateFromAccount(account)
            }
        })
    }

    fun load() {
        isRefreshing.postValue(true)
        // The cached active account is shown at once, then the accounts are refetched without the
        // cache. Refreshing ends on success or failure, and a fetch that leaves no active account
        // changes nothing.
        customerRepository.activeAccount?.let(::updateFromAccount)
        customerRepository.getAccounts(useCache = false, success = {
            isRefreshing.postValue(false)
            val activeAccount = customerRepository.activeAccount ?: return@getAccounts
            updateFromAccount(activeAccount)
        }, failure = { isRefreshing.postValue(false) })
    }

    private fun updateFromAccount(account: Account) {
        currentAccount = account
        // Every update uses postValue, so observers see the new values on the main thread later,
        // not on return.
        paymentEnabled.postValue(
            when (account.status) {
                AccountStatus.CLOSED -> PaymentEnabledStatus.ACCOUNT_CLOSED
                AccountStatus.PENDING -> PaymentEnabledStatus.ACCOUNT_PENDING
                else -> PaymentEnabledStatus.ALLOWED
            }
        )
        accountBalance.postValue(account.balance)
        // A balance of zero or below gives a default amount of 0.0, e.g. -15 gives 0.0.
        accountPaymentAmount.postValue(remainingAccountBalance(account))
        loadDefaultCard(account)
    }

    /***
     * Clears entered values
     * Reloads the account, balance and default card
     */
    fun reset() {
        // Clearing top-up and user amounts lets the account default show again once load posts it.
        savedCard.postValue(null)
        newCard.postValue(null)
        userPaymentAmount.postValue(null)
        topUpAmount.postValue(null)

        load()
    }

    fun userUpdatePaymentAmount(input: String) {
        // Unparseable input becomes 0.0, not null, so it still overrides the account default; e.g.
        // "abc" gives 0.0, which disables the pay button.
        val parsed = input.toDoubleOrNull() ?: 0.0
        userPaymentAmount.postValue(parsed)
    }

    private fun remainingAccountBalance(account: Account) =
            if (account.balance > 0) account.balance else 0.0

    private fun loadDefaultCard(account: Account) {
        // Saved cards are requested only when a default card is stored locally. With no customer
        // id, nothing is posted, so isLoaded stays false unless defaultCard was posted before.
        if (paymentsRepository.defaultCard != null) {
            val customerId = customerRepository.customerId
            val accountId = account.id
            if (customerId != null) {
                paymentsRepository.savedCards(customerId, accountId,
                        { defaultPaymentMethod, _ ->
                            defaultCard.postValue(defaultPaymentMethod)
                        }, { error ->
                    Timber.e(error.message)
                    defaultCard.postValue(null)
                })
            }
        } else {
            defaultCard.postValue(null)
        }
    }

    fun updateUsingGooglePay(updated: Boolean) {
        isGooglePaySelected.postValue(updated)
    }

    fun setSavedCard(updated: SavedPaymentMethod?) {
        savedCard.postValue(updated)
    }

    fun setNewCard(updated: NewPaymentCard?) {
        newCard.postValue(updated)
    }

    fun setInitialPaymentAmount(amount: Double) {
        topUpAmount.postValue(amount)
    }

    fun isPayButtonEnabled(): Boolean {
        // Only zero and null are rejected here; a negative amount passes and is left to validate.
        val amountIsSet = paymentAmount.value != null && paymentAmount.value != 0.0
        val paymentMethodIsSet = paymentMethod.value?.card != null || paymentMethod.value is PaymentOption.GooglePayOption

        return amountIsSet && paymentMethodIsSet
    }

    sealed class PaymentOption {
        /**
         * Google Pay carries no card, so card is null for it.
         */
        open val card: PaymentCardInterface? get() = null

        data class CardPaymentOption(private val mCard: PaymentCardInterface?) : PaymentOption() {
            override val card
                get() = mCard
        }

        object GooglePayOption : PaymentOption()
    }

    enum class ValidationError {
        INVALID_PAYMENT_AMOUNT,
        BELOW_MINIMUM_PAYMENT_AMOUNT,
    }

    fun validate(): ValidationError? {
        // Requires paymentAmount to hold a value; a null value throws here.
        return validatePayment(paymentAmount.value!!)
    }

    // Returns the first error whose threshold the amount does not exceed
    private fun validatePayment(paymentAmount: Double): ValidationError? {
        // Order matters, because INVALID is checked first: -3 or 0.0 gives INVALID_PAYMENT_AMOUNT,
        // 0.29 gives BELOW_MINIMUM_PAYMENT_AMOUNT, and 0.30 passes with null.
        for ((error, maximumThreshold) in listOf(
                ValidationError.INVALID_PAYMENT_AMOUNT to 0.00,
                ValidationError.BELOW_MINIMUM_PAYMENT_AMOUNT to 0.29,
        )) {
            if (paymentAmount <= maximumThreshold) {
                return error
            }
        }

        return null
    }

    /**
     * The two branches make the same call but reach different repository overloads through the
     * smart-cast type. Any other card type resumes at once with an error.
     */
    suspend fun createPayment(
        paymentCard: PaymentCardInterface,
        paymentAmount: Double
    ): PaymentSubmissionResponse = suspendCoroutine { continuation ->
        val success: SuccessCallback = { paymentResponse -> continuation.resume(paymentResponse) }
        val error: PaymentErrorCallback = { solmenixError -> continuation.resumeWithException(SolmenixErrorException(solmenixError)) }

        // A missing customer or account id resumes with an error, and the repository is not
        // called.
        customerAndAccountId()?.let { (customerId, accountId) ->
            when (paymentCard) {
                is PaymentCardCreateParams -> {
                    paymentsRepository.createPayment(
                        customerId,
                        accountId,
                        paymentAmount,
                        paymentCard,
                        topUpMeterProduct?.let(::listOf),
                        success,
                        error
                    )
                }
                is PaymentCardSavedParams -> {
                    paymentsRepository.createPayment(
                        customerId,
                        accountId,
                        paymentAmount,
                        paymentCard,
                        topUpMeterProduct?.let(::listOf),
                        success,
                        error
                    )
                }
                else -> error(GenericError("invalid type for payment card"))
            }
        } ?: error(GenericError("no customer or account id"))
    }

    /**
     * The Google Pay result is converted to Stripe payment-method params from its JSON. The amount
     * is read from paymentAmount at call time and must not be null.
     */
    suspend fun createPayment(paymentData: PaymentData): PaymentSubmissionResponse = suspendCoroutine { continuation ->
        val paymentMethodCreateParams =
                PaymentMethodCreateParams.createFromGooglePay(JSONObject(paymentData.toJson()))

        customerAndAccountId()?.let { (customerId, accountId) ->
            paymentsRepository.createPayment(
                customerId,
                accountId,
                paymentAmount.value!!,
                paymentMethodCreateParams,
                topUpMeterProduct?.let(::listOf),
                { paymentResponse -> continuation.resume(paymentResponse) },
                { solmenixError ->
                    continuation.resumeWithException(SolmenixErrorException(solmenixError))
                }
            )
        } ?: continuation.resumeWithException(SolmenixErrorException(GenericError("no customer or account id")))
    }

    /**
     * After a card payment, the card is remembered unless it was new and not marked for saving. A
     * Google Pay payment clears the stored default.
     */
    fun paymentCompleted() {
        val paymentOption = paymentMethod.value
        val card = paymentOption?.card
        if (card != null) {
            // A saved or default card is stored again; a new card is stored only when its saveCard
            // flag is true.
            if (newCard.value == null || shouldSaveCard(card)) {
                paymentsRepository.defaultCard = getStorableCardParams()
            }
        } else {
            paymentsRepository.defaultCard = null
        }
    }

    private fun getStorableCardParams(): SavedPaymentMethod.Card? {
        val card = paymentMethod.value?.card
        return if (card != null) {
            // The brand is the card-type enum name in lower case, e.g. VISA becomes "visa"; the
            // expiry numbers are stored as strings.
            val brand = card.cardType().name.lowercase(Locale.UK)
            val last4 = card.last4Digits()
            val expMonth = card.expiryMonth.toString()
            val expYear = card.expiryYear.toString()
            SavedPaymentMethod.Card(brand, last4, expMonth, expYear)
        } else {
            null
        }
    }

    fun shouldSaveCard(paymentCardInterface: PaymentCardInterface): Boolean =
        (paymentCardInterface as? NewPaymentCard)?.saveCard == true

    fun updateIsGooglePaySupported(context: Context) {
        // The result arrives through the callback and is posted, which fills isGooglePaySupported
        // for paymentMethod and isLoaded.
        googlePayRepository.isReadyToPay(context) { isGooglePaySupported.postValue(it) }
    }

    /**
     * Returns null when either the customer id or the active account is missing.
     */
    private fun customerAndAccountId(): Pair<String, String>? {
        val customerId = customerRepository.customerId ?: return null
        val accountId = customerRepository.activeAccount?.id ?: return null
        return customerId to accountId
    }
}
