/*
 * Feeds the bills list: a balance row first, then the bills in reverse of the given order, with a
 * year string inserted wherever a bill's year differs from that of the bill before it. Row types
 * come from position and element type, and holders are created per type. Binding passes the
 * balance, the year or the bill, hiding the divider before a header or on the last row. Tapping a
 * bill row reports that bill to the listener.
 */
package com.solmenix.cxr.bills.history

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.solmenix.cxr.R
import com.solmenix.cxr.network.model.Bill

import java.security.InvalidParameterException
import java.util.Calendar
import java.util.Date

class BillsAdapter(
    var balance: Double?,
    bills: List<Bill>,
    val listener: Listener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Ordinals are returned as view types and turned back into constants by index, so the order of
     * these constants must stay the same for both methods.
     */
    private enum class ViewType {
        BALANCE,
        LATEST_BILL,
        BILL,
        YEAR
    }

    interface Listener {
        fun makeAPayment()
        fun showBillSummary(bill: Bill)
    }

    /**
     * Built once at construction, so later changes to the bills are not reflected.
     */
    val data: List<Any> = createData(bills)

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> ViewType.BALANCE
            // Row 1 is data[0], which createData makes a bill whenever there are bills, since no
            // header is placed before the first one.
            1 -> ViewType.LATEST_BILL
            else -> when (data[position - 1]) {
                is String -> ViewType.YEAR
                is Bill -> ViewType.BILL
                else -> throw InvalidParameterException("This type isn't supported")
            }
        }.ordinal
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val mappedViewType = ViewType.values()[viewType]
        return when (mappedViewType) {
            ViewType.BALANCE -> {
                val layoutRes =
                    if (balance == null) R.layout.item_empty_layout else R.layout.item_bills_balance
                val view = inflater.inflate(layoutRes, parent, false)
                BillBalanceViewHolder(view)
            }
            ViewType.LATEST_BILL -> {
                val view = inflater.inflate(R.layout.item_bills_latest, parent, false)
                LatestBillPeriod(view)
            }
            ViewType.BILL -> {
                val view = inflater.inflate(R.layout.item_bill, parent, false)
                NormalBillPeriod(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.item_bill_year, parent, false)
                BillYearViewHolder(view)
            }
        }
    }

    override fun getItemCount() = data.size + extraViewCount

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Shifts past the balance row, so row 1 binds data[0].
        val itemPosition = position - 1
        when (holder) {
            is BillBalanceViewHolder -> holder.updateView(balance)
            is BillYearViewHolder -> holder.updateView(data[itemPosition] as String)
            is NormalBillPeriod,
            is LatestBillPeriod -> {
                val bill = data[itemPosition] as Bill
                val nextIsYearHeader = data.size > itemPosition + 1 &&
                    data[itemPosition + 1] is String
                val isLastItem = data.size == itemPosition + 1
                // In [Z, Y, "2019", X], Y at index 1 hides its divider because a header follows,
                // and X hides its divider because it is last.
                val hideDivider = nextIsYearHeader || isLastItem
                (holder as? BillViewHolder)?.updateView(bill, !hideDivider)
                holder.itemView.setOnClickListener { listener.showBillSummary(bill) }
            }
        }
    }

    private fun createData(bills: List<Bill>): List<Any> {
        fun getYear(date: Date): Int {
            val cal = Calendar.getInstance()
            cal.time = date
            return cal.get(Calendar.YEAR)
        }
        var result = listOf<Any>()
        bills.reversed().forEach {
            val year = getYear(it.date)
            // Compares with the year of the last bill added; with none yet, the year is compared
            // to itself, so the first bill gets no header.
            if (year != (result.lastOrNull { it is Bill } as? Bill)?.let { getYear(it.date) } ?: year) {
                result = result + year.toString() + it
            } else {
                result = result + it
            }
        }
        return result
    }

    companion object {
        // number of additional non-data views in the list
        private const val extraViewCount = 1
    }
}
