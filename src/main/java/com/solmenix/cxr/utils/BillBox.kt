/*
 * Builds a bill chatbox from an amount and an optional billing period, passing two label/value
 * rows to the inherited addViews in that order. The item type defaults to BILL.
 */
package com.solmenix.cxr.utils

import android.content.Context
import com.solmenix.cxr.R
import com.solmenix.cxr.common.BalanceFormatter
import java.util.Date

class BillBox @JvmOverloads constructor(
    context: Context,
    type: ChatboxItemType = ChatboxItemType.BILL
) : SolmenixChatbox(context, type) {

    fun init(
        amount: Double,
        periodFrom: Date?,
        periodTo: Date?
    ) {
        fun getPeriod(): String {
            // The period is shown only when both ends are known. It is never shown half-filled.
            if(periodFrom == null || periodTo == null) return "-/-"
            return SolmenixDateFormatter.formatRange(periodFrom, periodTo, SolmenixDateFormatter.FormatType.DayMonth)
        }

        addViews(
            createView(R.string.amount,  BalanceFormatter.formatBalance(amount)),
            createView(R.string.feed_bill_period, getPeriod())
        )
    }
}
