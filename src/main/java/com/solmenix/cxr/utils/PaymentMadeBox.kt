/*
 * Fills a payment chatbox with one amount row, taking the amount in hundredths and scaling it
 * before formatting.
 */
package com.solmenix.cxr.utils

import android.content.Context

import com.solmenix.cxr.R
import com.solmenix.cxr.common.BalanceFormatter

class PaymentMadeBox : SolmenixChatbox {

    constructor(context: Context, type: ChatboxItemType) : super(context, type)

    constructor(context: Context): this(context, ChatboxItemType.PAYMENT)

    fun init(amount: Int) {
        // Example: 1250 becomes 12.5 before BalanceFormatter formats it.
        addViews(createView(R.string.amount, BalanceFormatter.formatBalance(amount / 100.0)))
    }

}
