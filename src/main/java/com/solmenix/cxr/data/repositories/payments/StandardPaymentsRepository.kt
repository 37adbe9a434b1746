/*
 * Carries out payments by pairing the Stripe client with the Solmenix API. New card details and
 * raw parameters are first turned into a Stripe payment method id. That id is then sent to the API
 * as a payment submission. Saved cards skip the Stripe step and submit their stored id directly.
 * The default card lives only in UserPreferences: savedCards rewrites it from each fetched list,
 * and deleteCard clears it. Payment history can be served from the NetworkManager cache, keyed by
 * the request URL.
 */
package com.solmenix.cxr.data.repositories.payments

import com.solmenix.cxr.business.client.StripeClient
import com.solmenix.cxr.business.model.PaymentCardCreateParams
import com.solmenix.cxr.business.model.PaymentCardSavedParams
import com.solmenix.cxr.business.model.PaymentMethod
import com.solmenix.cxr.business.model.PaymentParams
import com.solmenix.cxr.business.model.PaymentSubmissionRequest
import com.solmenix.cxr.business.model.PaymentSubmissionResponse
import com.solmenix.cxr.business.model.ProductParams
import com.solmenix.cxr.business.model.ResultsListResponse
import com.solmenix.cxr.business.model.SavedPaymentMethod
import com.solmenix.cxr.business.model.TopUpMeterProduct
import com.solmenix.cxr.data.repositories.RepositoryError
import com.solmenix.cxr.data.storage.UserPreferences
import com.solmenix.cxr.network.NetworkManager
import com.solmenix.cxr.network.execute
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.SolmenixResponse
import com.solmenix.cxr.network.model.Payment
import com.solmenix.cxr.network.model.PaymentError
import com.solmenix.cxr.network.model.PaymentMethodError
import com.solmenix.cxr.network.retrofit.SolmenixAPI
import com.stripe.android.ApiResultCallback
import com.stripe.android.model.PaymentMethod as StripePaymentMethod
import com.stripe.android.model.PaymentMethodCreateParams

/**
 * Performs payments in the domain, using a standard Solmenix payment gateway.
 */
class StandardPaymentsRepository(
    private val solmenixAPI: SolmenixAPI,
    private val networkManager: NetworkManager,
    private val stripe: StripeClient,
    private val userPreferences: UserPreferences
) : PaymentsRepository {

    /**
     * Works in two stages: Stripe returns a payment method id, which is then passed to
     * createPaymentRequest. The same failure callback receives errors from either stage, so the
     * caller cannot tell which stage failed.
     */
    override fun createPayment(
        customerId: String,
        accountId: String,
        amount: Double,
        card: PaymentCardCreateParams,
        topUpMeterProduct: List<TopUpMeterProduct>?,
        success: (payment: PaymentSubmissionResponse) -> Unit,
        failure: (error: SolmenixError) -> Unit
    ) = createPaymentMethod(card.createPaymentParams(), { createPaymentRequest(customerId, accountId, amount, it, topUpMeterProduct, success, failure) }, failure)

    override fun createPayment(
        customerId: String,
        accountId: String,
        amount: Double,
        card: PaymentCardSavedParams,
        topUpMeterProduct: List<TopUpMeterProduct>?,
        success: (payment: PaymentSubmissionResponse) -> Unit,
        failure: (error: SolmenixError) -> Unit
    ) {
        // Requested a payment without the need to create a payment method
        createPaymentRequest(customerId, accountId, amount, card.paymentMethodId(), topUpMeterProduct, success, failure)
    }

    /**
     * Follows the same two-stage path as the card overload, but passes the caller's parameters to
     * Stripe unchanged.
     */
    override fun createPayment(
        customerId: String,
        accountId: String,
        amount: Double,
        paymentParams: PaymentMethodCreateParams,
        topUpMeterProduct: List<TopUpMeterProduct>?,
        success: (payment: PaymentSubmissionResponse) -> Unit,
        failure: (error: SolmenixError) -> Unit
    ) =
        createPaymentMethod(paymentParams, { createPaymentRequest(customerId, accountId, amount, it, topUpMeterProduct, success, failure) }, failure)

    /**
     * Creates a new [StripePaymentMethod] through Stripe, returning the [StripePaymentMethod.id] if successful.
     */
    private fun createPaymentMethod(paymentParams: PaymentMethodCreateParams, success: (id: String) -> Unit, failure: (PaymentError) -> Unit) {
        stripe.createPaymentMethod(paymentParams, object : ApiResultCallback<StripePaymentMethod> {
            override fun onSuccess(result: StripePaymentMethod) {
                // A result with a null id is reported as PaymentMethodError, the same error the
                // onError branch uses.
                result.id?.let { success(it) } ?: failure(PaymentMethodError())
            }

            override fun onError(e: Exception) {
                // The exception is dropped, so callers only ever see a PaymentMethodError with no
                // cause attached.
                failure(PaymentMethodError())
            }
        })
    }

    /**
     * Creates a new payment request with the given [amount] using the [paymentMethodId] given.
     */
    private fun createPaymentRequest(
        customerId: String,
        accountId: String,
        amount: Double,
        paymentMethodId: String,
        topUpMeterProducts: List<TopUpMeterProduct>? = null,
        success: (response: PaymentSubmissionResponse) -> Unit,
        failure: (error: SolmenixError) -> Unit
    ) {
        // Rounding before toInt avoids binary floating-point truncation. For example, 0.29 × 100
        // gives 28.999999999999996, which toInt alone would cut to 28; rint makes it 29. Exact
        // halves round to the even neighbour.
        val amountInPence = Math.rint(PENCE_IN_POUND * amount).toInt()
        // A null top-up list stays null, so the request carries no products rather than an empty
        // list.
        val products: List<ProductParams>? = topUpMeterProducts?.map {
            // Each meter product is billed as quantity 1 at the full payment amount in pence. It
            // carries its meter point's signature and signed data.
            ProductParams(amountInPence, 1, "Top-up", "topUp", it.meterPoint.meterPointSignedPayload.signature, it.meterPoint.meterPointSignedPayload.data)
        }

        val paymentSubmissionRequest = PaymentSubmissionRequest(
            PaymentParams(amountInPence, PaymentMethod(paymentMethodId)),
            products
        )

        // Request the creation of the payment
        val call = solmenixAPI
            .createPayment(customerId, accountId, paymentSubmissionRequest)

        // A successful response that has no data is reported as PaymentMethodError. Network-level
        // errors are passed straight through to failure.
        networkManager.enqueue(call, { solmenixResponse ->
            solmenixResponse.data?.let { success(it) } ?: failure(PaymentMethodError())
        }, { error -> failure(error)
        })
    }

    override fun savedCards(
        customerId: String,
        accountId: String,
        success: (defaultPayment: SavedPaymentMethod?, standardPayments: List<SavedPaymentMethod>) -> Unit,
        failure: (error: SolmenixError) -> Unit
    ) {
        // Request the list of saved payment methods
        val call = solmenixAPI.savedPaymentMethods(customerId, accountId)

        // Response listener
        networkManager.enqueue(call, { solmenixResponse ->
            // Establish if the data we have retrieved is usable
            val results = solmenixResponse.data?.results
            results?.let {
                val defaultPayment = userPreferences.defaultPayment
                // With no stored default, the safe call yields null, and null == true is false. In
                // that case no entry matches and the default becomes null.
                val defaultSavedPaymentMethod = results.firstOrNull { defaultPayment?.isEqual(it.payment.method.card) == true }
                // This overwrites the stored preference on every successful fetch. A stored card
                // that is missing from the server list is therefore cleared.
                defaultCard = defaultSavedPaymentMethod?.payment?.method?.card
                success(defaultSavedPaymentMethod, results)
            } ?: failure(RepositoryError.BAD_DATA_ERROR)
        }, failure)
    }

    /**
     * There is no backing field, so every read and write goes straight to userPreferences.
     */
    override var defaultCard: SavedPaymentMethod.Card?
        set(value) {
            userPreferences.defaultPayment = value
        }
        get() = userPreferences.defaultPayment

    override fun previousPayments(customerId: String, accountId: String, page: Int?, limit: Int?, status: String?, useCache: Boolean, success: (results: List<Payment>) -> Unit, failure: (error: SolmenixError) -> Unit) {
        // Optional page and limit values are sent as strings, and nulls are passed as null.
        val call = solmenixAPI.paymentsHistory(customerId, accountId, limit?.toString(), page?.toString(), status)
        // The cached and network paths share this handler. Missing data or missing results both
        // become BAD_DATA_ERROR.
        val executor = { response: SolmenixResponse<ResultsListResponse<Payment>> ->
            response.data?.results?.let(success) ?: failure(RepositoryError.BAD_DATA_ERROR)
        }

        // A cached response is used when present; otherwise the request goes to the network
        if (useCache) (networkManager.cachedResponse(call.request().url.toString()) as? SolmenixResponse<ResultsListResponse<Payment>>)?.let(executor)
            ?: networkManager.enqueue(call, executor, failure)
        else networkManager.enqueue(call, executor, failure)
    }

    override fun deleteCard(customerId: String, accountId: String, paymentMethod: SavedPaymentMethod, success: () -> Unit, failure: (error: SolmenixError) -> Unit) {
        networkManager.execute(solmenixAPI.deletePaymentMethod(customerId, accountId, paymentMethod.id), {
            // The stored default is cleared only after the server confirms the deletion, and only
            // when the deleted card equals the current default.
            if (paymentMethod.isDefaultCard()) defaultCard = null
            success()
        }, failure)
    }

    /**
     * Verifies if the current [SavedPaymentMethod] is the [defaultCard].
     */
    private fun SavedPaymentMethod.isDefaultCard() = payment.method.card == defaultCard
}

/** Number of pence in one pound. */
private const val PENCE_IN_POUND = 100.0
