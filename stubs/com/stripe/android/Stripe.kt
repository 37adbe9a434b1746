// Stand-in for the Stripe Android SDK, which no registry serves: only the members this app calls.
package com.stripe.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import com.stripe.android.exception.CardException
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.PaymentIntent
import com.stripe.android.model.PaymentMethod
import com.stripe.android.model.PaymentMethodCreateParams
import com.stripe.android.model.StripeIntent
import java.util.concurrent.atomic.AtomicInteger

/**
 * Talks to no server. Results are delivered on the main thread.
 */
class Stripe(context: Context, publishableKey: String) {
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Card details are checked here; a valid card gives a payment method whose id is made from its
     * brand and last four digits.
     */
    fun createPaymentMethod(
        paymentMethodCreateParams: PaymentMethodCreateParams,
        idempotencyKey: String?,
        stripeAccountId: String?,
        callback: ApiResultCallback<PaymentMethod>
    ) {
        val card = paymentMethodCreateParams.card
        val error = card?.let { checkCard(it) }
        val id = when {
            error != null -> null
            card != null -> {
                val number = card.number.orEmpty().filter { it.isDigit() }
                "pm_" + CardUtils.getPossibleCardBrand(number).code + "_" + number.takeLast(4) + "_" + counter.incrementAndGet()
            }
            else -> "pm_googlepay_" + counter.incrementAndGet()
        }
        mainHandler.post {
            if (error != null) callback.onError(error) else callback.onSuccess(PaymentMethod(id, paymentMethodCreateParams.billingDetails))
        }
    }

    /**
     * The outcome is sent to the fragment's onActivityResult, to be read back with
     * [onPaymentResult]. It is a success only while [StripeStandIn.paid] is set.
     */
    fun confirmPayment(fragment: Fragment, confirmPaymentIntentParams: ConfirmPaymentIntentParams) {
        val status = if (StripeStandIn.paid) StripeIntent.Status.Succeeded else StripeIntent.Status.RequiresPaymentMethod
        val data = Intent()
            .putExtra(EXTRA_CLIENT_SECRET, confirmPaymentIntentParams.clientSecret)
            .putExtra(EXTRA_STATUS, status.name)
        mainHandler.post {
            if (fragment.isAdded) {
                @Suppress("DEPRECATION")
                fragment.onActivityResult(PAYMENT_REQUEST_CODE, Activity.RESULT_OK, data)
            }
        }
    }

    /**
     * Returns false, without calling back, for results that did not come from [confirmPayment].
     */
    fun onPaymentResult(requestCode: Int, data: Intent?, callback: ApiResultCallback<PaymentIntentResult>): Boolean {
        if (requestCode != PAYMENT_REQUEST_CODE || data == null) return false
        val status = data.getStringExtra(EXTRA_STATUS)?.let { StripeIntent.Status.valueOf(it) }
        callback.onSuccess(PaymentIntentResult(PaymentIntent(data.getStringExtra(EXTRA_CLIENT_SECRET), status)))
        return true
    }

    private fun checkCard(card: PaymentMethodCreateParams.Card): CardException? {
        val brand = CardUtils.getPossibleCardBrand(card.number)
        return when {
            !CardUtils.isValidCardNumber(card.number) -> CardException("Your card number is incorrect.", "incorrect_number")
            !CardUtils.isExpiryInFuture(card.expiryMonth ?: 0, card.expiryYear ?: 0) -> CardException("Your card has expired.", "expired_card")
            !CardUtils.isValidCvc(card.cvc, brand) -> CardException("Your card's security code is incorrect.", "incorrect_cvc")
            else -> null
        }
    }

    companion object {
        private const val PAYMENT_REQUEST_CODE = 50000
        private const val EXTRA_CLIENT_SECRET = "com.stripe.android.clientSecret"
        private const val EXTRA_STATUS = "com.stripe.android.status"
        private val counter = AtomicInteger()
    }
}
