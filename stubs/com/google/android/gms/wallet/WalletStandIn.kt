// Stand-in for the Google Pay wallet API, which no registry serves: only the members this app calls.
package com.google.android.gms.wallet

/**
 * Test control: null means the user cancels the payment sheet; otherwise the sheet answers this
 * payment data JSON.
 */
object WalletStandIn {
    @Volatile
    @JvmStatic
    var paymentDataJson: String? = null
}
