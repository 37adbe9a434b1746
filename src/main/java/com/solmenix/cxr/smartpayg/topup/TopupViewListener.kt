package com.solmenix.cxr.smartpayg.topup

/**
 * Called from a button click on the main thread, before the keyboard is dismissed.
 */
interface TopupViewListener {
    /**
     * Called when an amount is selected by the user.
     * @param amount the selected amount
     */
    fun topupAmountSelected(amount: Int)
}
