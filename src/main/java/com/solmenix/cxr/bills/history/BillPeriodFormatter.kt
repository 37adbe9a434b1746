/*
 * Builds the day-month text for a bill: its period as a range when both ends are set, otherwise
 * its single date.
 */
package com.solmenix.cxr.bills.history

import com.solmenix.cxr.network.model.Bill
import com.solmenix.cxr.utils.SolmenixDateFormatter

import java.util.Date

interface BillPeriodFormatter {
    private fun billPeriod(bill: Bill): Pair<Date, Date>? {
        val from = bill.periodFrom
        val to = bill.periodTo
        // A period with only one end set counts as no period, so the bill date is used instead.
        return if (from != null && to != null) from to to else null
    }

    fun getPeriodString(bill: Bill, dateFormatter: SolmenixDateFormatter): String {
        return billPeriod(bill)?.let {
            dateFormatter.formatRange(
                it.first,
                it.second,
                SolmenixDateFormatter.FormatType.DayMonth
            )
        } ?: dateFormatter.format(bill.date, SolmenixDateFormatter.FormatType.DayMonth)
    }
}
