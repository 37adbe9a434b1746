// Stand-in for the Google Pay wallet API, which no registry serves: only the members this app calls.
package com.google.android.gms.wallet

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class PaymentsClient internal constructor(val environment: Int) {
    fun isReadyToPay(request: IsReadyToPayRequest): Task<Boolean> = Tasks.forResult(true)

    /**
     * Cancelled unless [WalletStandIn.paymentDataJson] is set.
     */
    fun loadPaymentData(request: PaymentDataRequest): Task<PaymentData> =
        WalletStandIn.paymentDataJson?.let { Tasks.forResult(PaymentData(it)) } ?: Tasks.forCanceled()
}
