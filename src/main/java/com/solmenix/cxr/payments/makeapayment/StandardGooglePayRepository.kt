/*
 * Builds Google Pay request JSON from shared pieces and hands it to the Wallet API. baseRequest
 * and cardPaymentMethod make the common parts. isReadyToPay asks the production payments client
 * whether cards can be used. createPaymentDataRequest adds the price and the Stripe tokenization
 * needed for the real payment.
 */
package com.solmenix.cxr.payments.makeapayment

import android.content.Context
import com.google.android.gms.wallet.IsReadyToPayRequest
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.android.gms.wallet.Wallet
import com.google.android.gms.wallet.WalletConstants
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Builds the Google Pay requests: card payments in pounds, tokenised for Stripe.
 */
class StandardGooglePayRepository : GooglePayRepository {

    override fun isReadyToPay(context: Context, onComplete: (Boolean) -> Unit) {
        // The readiness check sends the card method without tokenization, since it only asks
        // whether a card can be used.
        val request = IsReadyToPayRequest.fromJson(
            baseRequest().put("allowedPaymentMethods", JSONArray().put(cardPaymentMethod(withTokenization = false))).toString()
        )
        Wallet.getPaymentsClient(
            context,
            Wallet.WalletOptions.Builder().setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION).build()
        ).isReadyToPay(request).addOnCompleteListener { task ->
            onComplete(task.isSuccessful && task.result == true)
        }
    }

    /**
     * paymentValue goes in unchanged as totalPrice, so it must already be a price string that
     * Google Pay accepts, such as "12.50".
     */
    @Throws(JSONException::class)
    override fun createPaymentDataRequest(paymentValue: String): PaymentDataRequest =
        PaymentDataRequest.fromJson(
            baseRequest()
                .put("allowedPaymentMethods", JSONArray().put(cardPaymentMethod(withTokenization = true)))
                .put(
                    "transactionInfo", JSONObject()
                        .put("totalPrice", paymentValue)
                        .put("totalPriceStatus", "FINAL")
                        .put("currencyCode", "GBP")
                        .put("countryCode", "GB")
                )
                .put("merchantInfo", JSONObject().put("merchantName", "Solmenix"))
                .toString()
        )

    private fun baseRequest() = JSONObject().put("apiVersion", 2).put("apiVersionMinor", 0)

    private fun cardPaymentMethod(withTokenization: Boolean): JSONObject {
        val method = JSONObject()
            .put("type", "CARD")
            .put(
                "parameters", JSONObject()
                    .put("allowedAuthMethods", JSONArray().put("PAN_ONLY").put("CRYPTOGRAM_3DS"))
                    .put("allowedCardNetworks", JSONArray().put("MASTERCARD").put("VISA"))
            )
        // Only payment requests carry the Stripe gateway settings, which tell Google Pay to return
        // a token that Stripe can take.
        if (withTokenization) {
            method.put(
                "tokenizationSpecification", JSONObject()
                    .put("type", "PAYMENT_GATEWAY")
                    .put(
                        "parameters", JSONObject()
                            .put("gateway", "stripe")
                            .put("stripe:version", "2020-03-02")
                            .put("stripe:publishableKey", "STRIPE_PUBLISHABLE_KEY_PLACEHOLDER")
                    )
            )
        }
        return method
    }
}
