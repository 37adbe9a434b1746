/*
 * A chatbox showing a top-up amount, titled with the electricity name for ELECTRICITY_TOPUP and
 * the gas name for any other type.
 */
package com.solmenix.cxr.utils

import android.content.Context
import com.solmenix.cxr.R
import com.solmenix.cxr.common.BalanceFormatter
import com.solmenix.cxr.meterread.FuelType

class TopUpBox(context: Context, type: SolmenixChatbox.ChatboxItemType) : SolmenixChatbox(
    context,
    type,
    context.getString(if (type == SolmenixChatbox.ChatboxItemType.ELECTRICITY_TOPUP) FuelType.ELECTRICITY.nameResId else FuelType.GAS.nameResId)
) {
    constructor(context: Context) : this(context, SolmenixChatbox.ChatboxItemType.ELECTRICITY_TOPUP)

    fun init(amount: Int) {
        // The amount is divided by 100 before formatting, so 1250 is passed as 12.5.
        addViews(
            createView(R.string.feed_top_up_amount, BalanceFormatter.formatBalance(amount / 100.0))
        )
    }
}
