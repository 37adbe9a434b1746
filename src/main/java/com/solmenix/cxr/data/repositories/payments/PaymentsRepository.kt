package com.solmenix.cxr.data.repositories.payments

import com.solmenix.cxr.business.model.PaymentCardCreateParams
import com.solmenix.cxr.business.model.PaymentCardSavedParams
import com.solmenix.cxr.business.model.PaymentSubmissionResponse
import com.solmenix.cxr.business.model.SavedPaymentMethod
import com.solmenix.cxr.business.model.TopUpMeterProduct
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.Payment
import com.stripe.android.model.PaymentMethodCreateParams

/**
 * Performs payments in the domain, using a standard Solmenix payment gateway.
 */
interface PaymentsRepository {

    /**
     * Obtains the current account's saved payment methods from the account server, and also
     * gets the default card for that account if set.
     */
    fun savedCards(
        customerId: String,
        accountId: String,
        success: (defaultPayment: SavedPaymentMethod?, standardPayments: List<SavedPaymentMethod>) -> Unit,
        failure: (error: SolmenixError) -> Unit
    )

    /**
     * Obtains the current account's previous payments from the account server.
     */
    fun previousPayments(
        customerId: String,
        accountId: String,
        page: Int? = null,
        limit: Int? = null,
        status: String? = null,
        useCache: Boolean,
        success: (results: List<Payment>) -> Unit,
        failure: (error: SolmenixError) -> Unit
    )

    /**
     * Creates a payment from the given card parameters; when `topUpMeterProduct` is not null,
     * then we add a top up payment product.
     */
    fun createPayment(
        customerId: String,
        accountId: String,
        amount: Double,
        card: PaymentCardCreateParams,
        topUpMeterProduct: List<TopUpMeterProduct>?,
        success: (payment: PaymentSubmissionResponse) -> Unit,
        failure: (error: SolmenixError) -> Unit
    )

    /**
     * Creates a payment that uses saved payment parameters (i.e. a payment that has been made in
     * the past); when `topUpMeterProduct` is not null, then we add a top up payment product.
     */
    fun createPayment(
        customerId: String,
        accountId: String,
        amount: Double,
        card: PaymentCardSavedParams,
        topUpMeterProduct: List<TopUpMeterProduct>?,
        success: (payment: PaymentSubmissionResponse) -> Unit,
        failure: (error: SolmenixError) -> Unit
    )

    /**
     * Creates a payment that takes raw payment data.
     */
    fun createPayment(
        customerId: String,
        accountId: String,
        amount: Double,
        paymentParams: PaymentMethodCreateParams,
        topUpMeterProduct: List<TopUpMeterProduct>?,
        success: (payment: PaymentSubmissionResponse) -> Unit,
        failure: (error: SolmenixError) -> Unit
    )

    /**
     * Allows saving and storing of a specific card as the default card to use for future payments.
     */
    var defaultCard: SavedPaymentMethod.Card?

    /**
     * Deletes the given payment method from the standard payments server.
     */
    fun deleteCard(
        customerId: String,
        accountId: String,
        paymentMethod: SavedPaymentMethod,
        success: () -> Unit,
        failure: (error: SolmenixError) -> Unit
    )
}
