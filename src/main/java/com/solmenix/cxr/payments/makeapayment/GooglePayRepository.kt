/*
 * Declares the Google Pay operations the payment flow needs: an asynchronous readiness check and
 * building a request for an amount string.
 */
package com.solmenix.cxr.payments.makeapayment

import android.content.Context

import com.google.android.gms.wallet.PaymentDataRequest

import org.json.JSONException

interface GooglePayRepository {
  fun isReadyToPay(context: Context, onComplete: (Boolean) -> Unit)
  @Throws(JSONException::class)
  fun createPaymentDataRequest(paymentValue: String): PaymentDataRequest
}
