// Stand-in for the Google Pay wallet API, which no registry serves: only the members this app calls.
package com.google.android.gms.wallet

import android.content.Intent

class PaymentData internal constructor(private val json: String) {
    fun toJson(): String = json

    internal fun putInto(intent: Intent): Intent = intent.putExtra(EXTRA_PAYMENT_DATA, json)

    companion object {
        private const val EXTRA_PAYMENT_DATA = "com.google.android.gms.wallet.PaymentData"

        @JvmStatic
        fun getFromIntent(intent: Intent): PaymentData? = intent.getStringExtra(EXTRA_PAYMENT_DATA)?.let { PaymentData(it) }
    }
}
