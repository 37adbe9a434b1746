/*
 * Formats dates with a pattern adapted to the default locale and can swap in the localised word
 * for "today". FormatType holds skeleton patterns, not final ones. format builds the date text
 * first and only then decides whether to replace it, and formatRange calls format once for each
 * end.
 */
package com.solmenix.cxr.utils

import android.content.Context
import android.text.format.DateFormat
import com.solmenix.cxr.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object SolmenixDateFormatter {
    enum class FormatType(val pattern: String) {
        DayMonthYear("d MMM yyyy"),
        DayMonth("d MMM"),
        DayLongMonth("d MMMM"),
        DayLongMonthYear("d MMMM yyyy"),
        SlashSeparated("dd/MM/yy")
    }

    enum class TodayStyle {
        None,
        Capitalised,
        LowerCase
    }

    fun format(
        date: Date, formatType: FormatType = FormatType.DayMonthYear,
        todayStyle: TodayStyle = TodayStyle.None,
        context: Context? = null
    ): String {
        val locale = Locale.getDefault()
        // The skeleton is reordered for the locale, so DayMonthYear "d MMM yyyy" becomes a pattern
        // like "MMM d, yyyy" in a US locale.
        val bestPattern = DateFormat.getBestDateTimePattern(locale, formatType.pattern)
        val formattedDate = SimpleDateFormat(bestPattern, locale).format(date)
        // The "today" swap needs a context to load the string. With a null context, or with
        // TodayStyle.None, the formatted date is always returned.
        return context?.let {
            if (date.isSameDay(Date())) {
                val todayString = it.getString(R.string.today)
                when (todayStyle) {
                    TodayStyle.None -> formattedDate
                    TodayStyle.Capitalised -> todayString
                    TodayStyle.LowerCase -> todayString.lowercase(Locale.getDefault())
                }
            } else {
                formattedDate
            }
        } ?: formattedDate

    }

    fun formatRange(
        startDate: Date,
        endDate: Date,
        formatType: FormatType,
        todayStyle: TodayStyle = TodayStyle.None,
        context: Context? = null
    ): String {
        // Each end is formatted on its own, so a range ending today with Capitalised reads
        // "<start> - Today" in an English locale.
        return "${format(startDate, formatType, todayStyle, context)} - ${
            format(
                endDate,
                formatType,
                todayStyle,
                context
            )
        }"
    }
}
