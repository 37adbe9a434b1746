/*
 * Binds the most recent bill in the history list: its period, its styled gross amount and a
 * relative issue date. The issue text compares the bill date with a Date captured when the holder
 * is built. It picks the first match among future, today, yesterday, a day count under 31 or a
 * month count, and each option includes the formatted date.
 */
package com.solmenix.cxr.bills.history

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solmenix.cxr.R
import com.solmenix.cxr.common.BalanceFormatter
import com.solmenix.cxr.network.model.Bill
import com.solmenix.cxr.utils.SolmenixDateFormatter
import com.solmenix.cxr.utils.isSameDay

import java.util.Date

import kotlinx.android.extensions.LayoutContainer

class LatestBillPeriod(
    override val containerView: View,
    private val dateFormatter: SolmenixDateFormatter = SolmenixDateFormatter
) : RecyclerView.ViewHolder(containerView), LayoutContainer, BillPeriodFormatter, BillViewHolder {

    /**
     * This is fixed at construction, so every bind on a reused holder measures against that same
     * moment.
     */
    private val currentDate = Date()

    override fun updateView(bill: Bill, showDivider: Boolean) {
        containerView.findViewById<TextView>(R.id.dateRangeTextView).text = getPeriodString(bill, dateFormatter)
        containerView.findViewById<TextView>(R.id.amountTextView).text = BalanceFormatter.formatAndStyleCurrency(
                bill.grossAmount,
                containerView.context,
                36f,
                22f
        )
        containerView.findViewById<TextView>(R.id.issueDateTextView).text = getIssueDate(bill)
    }

    private fun getIssueDate(bill: Bill): String {
        val dateFormatted =
                dateFormatter.format(bill.date, SolmenixDateFormatter.FormatType.DayLongMonthYear)

        val billDateTime = bill.date.time
        val timeDiff = currentDate.time - billDateTime
        // Whole days come from truncating division, so 3 days 5 hours gives 3.
        val daysDiff = timeDiff / (24 * 60 * 60 * 1000)
        return when {
            // A bill dated after the current time gives a negative difference
            timeDiff < 0 ->
                SolmenixDateFormatter.format(
                        bill.date,
                        SolmenixDateFormatter.FormatType.DayLongMonthYear,
                        SolmenixDateFormatter.TodayStyle.Capitalised,
                        containerView.context
                )
            bill.date.isSameDay(currentDate) ->
                containerView.context.resources.getString(R.string.issued_today_on, dateFormatted)
            // This check sits after same-day and before the day count. A bill at 23:00 yesterday,
            // seen at 01:00, has a daysDiff of 0 but still lands here as yesterday.
            isPreviousDay(bill.date) ->
                containerView.context.resources.getString(
                        R.string.issued_yesterday_on,
                        dateFormatted
                )
            daysDiff < 31 ->
                containerView.context.resources.getString(
                        R.string.issued_x_days_ago_on_y,
                        daysDiff,
                        dateFormatted
                )
            else -> {
                // Months are approximated as 30 days and truncated, so 45 days gives 1 and 60
                // gives 2.
                val months = daysDiff / 30
                // months.toInt() chooses the plural form, while the Long months fills the format
                // argument.
                containerView.context.resources.getQuantityString(
                        R.plurals.issued_x_months_ago_on_y,
                        months.toInt(),
                        months,
                        dateFormatted
                )
            }
        }
    }

    private fun isPreviousDay(date: Date): Boolean =
            date.isSameDay(
                    Date(currentDate.time - 24 * 60 * 60 * 1000)
            )
}
