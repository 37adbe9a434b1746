/*
 * Binds an older bill row in the history list. It fills in the period, the plainly formatted gross
 * amount and the display number, and shows or hides the divider below the row.
 */
package com.solmenix.cxr.bills.history

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solmenix.cxr.R
import com.solmenix.cxr.common.BalanceFormatter
import com.solmenix.cxr.network.model.Bill
import com.solmenix.cxr.utils.SolmenixDateFormatter

import kotlinx.android.extensions.LayoutContainer

class NormalBillPeriod(
    override val containerView: View,
    private val dateFormatter: SolmenixDateFormatter = SolmenixDateFormatter
) : RecyclerView.ViewHolder(containerView), LayoutContainer, BillPeriodFormatter, BillViewHolder {

    override fun updateView(bill: Bill, showDivider: Boolean) {
        containerView.findViewById<TextView>(R.id.dateRangeTextView).text = getPeriodString(bill, dateFormatter)
        containerView.findViewById<TextView>(R.id.amountTextView).text = BalanceFormatter.formatCurrency(bill.grossAmount)
        containerView.findViewById<TextView>(R.id.billNumberTextView).text = bill.displayNumber
        // INVISIBLE keeps the divider's space, unlike GONE, so the row height stays the same
        // whether or not the divider shows.
        containerView.findViewById<View>(R.id.billDivider).visibility = if (showDivider) View.VISIBLE else View.INVISIBLE
    }
}
