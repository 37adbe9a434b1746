/*
 * Contract for holders that draw a bill row, with or without a divider.
 */
package com.solmenix.cxr.bills.history

import com.solmenix.cxr.network.model.Bill

interface BillViewHolder {
    fun updateView(bill: Bill, showDivider: Boolean)
}
