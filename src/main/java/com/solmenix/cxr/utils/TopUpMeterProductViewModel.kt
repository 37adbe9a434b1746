/*
 * Turns a TopUpMeterProduct into display values for a meter: fuel name and icon, last top-up
 * amount and date label, and the first serial number.
 */
package com.solmenix.cxr.utils

import android.content.Context
import com.solmenix.cxr.R
import com.solmenix.cxr.business.model.TopUpMeterProduct
import java.util.Date

class TopUpMeterProductViewModel(private val meter: TopUpMeterProduct, private val context: Context) {

    fun name(): String {
        return when {
            // Gas is tested first, so a fuel type containing both words maps to gas; matching is
            // case-sensitive.
            meter.meterPoint.fuelType?.contains("gas") == true -> context.getString(R.string.gas)
            meter.meterPoint.fuelType?.contains("electricity") == true -> context.getString(R.string.electricity)
            else -> meter.meterPoint.fuelType?.capitalize().orEmpty()
        }
    }

    fun icon(): Int {
        return when {
            meter.meterPoint.fuelType?.contains("gas") == true -> R.drawable.ic_icon_mr_gas
            meter.meterPoint.fuelType?.contains("electricity") == true -> R.drawable.ic_icon_mr_electric
            else -> 0
        }
    }

    fun lastTopUpAmount(): String {
        return meter.lastPayment?.let { payment ->
            String.format("\u00a3%.2f", (payment.amount / 100.0))
        } ?: "\u00a3\u2014"
    }

    fun lastTopUpDate(): String? {
        return meter.date?.let { date ->
            val days = Date().daysSince(date)
            val dateString = SolmenixDateFormatter.format(date, SolmenixDateFormatter.FormatType.DayMonthYear)

            // Two or more days uses the topup_date_on label; 0 gives today, 1 gives yesterday, and
            // 3 gives number_days_ago formatted with 3.
            val dateLabelStringId = if (days > 1) R.string.topup_date_on else R.string.topup_date
            val dateLabelFormat = context.getString(dateLabelStringId)
            val dayOrDaysAgo = when (days) {
                0 -> context.getString(R.string.today)
                1 -> context.getString(R.string.yesterday)
                else -> context.getString(R.string.number_days_ago).format(days)
            }

            // The label format takes the relative day first, then the day-month-year date.
            dateLabelFormat.format(dayOrDaysAgo, dateString)
        }
    }

    fun serialNumber(): String {
        return meter.meterPoint.meterSerialNumbers.firstOrNull().orEmpty()
    }
}
