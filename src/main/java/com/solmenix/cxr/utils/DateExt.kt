/*
 * Calendar helpers that read dates in UTC unless another zone is passed.
 */
package com.solmenix.cxr.utils

import java.util.Calendar
import java.util.Date
import java.util.TimeZone

fun Date.asCalendar(zone: TimeZone = TimeZone.getTimeZone("UTC")): Calendar {
    val calendar = Calendar.getInstance()
    calendar.time = this
    // Setting the zone after the time keeps the instant, and later field reads use that zone.
    calendar.timeZone = zone
    return calendar
}

fun Date.isSameDay(date: Date): Boolean {
    val timezone = TimeZone.getTimeZone("UTC")
    val calendar1 = asCalendar(timezone)
    val year1 = calendar1.get(Calendar.YEAR)
    val month1 = calendar1.get(Calendar.MONTH)
    val day1 = calendar1.get(Calendar.DAY_OF_MONTH)
    val calendar2 = date.asCalendar(timezone)
    val year2 = calendar2.get(Calendar.YEAR)
    val month2 = calendar2.get(Calendar.MONTH)
    val day2 = calendar2.get(Calendar.DAY_OF_MONTH)

    // Compares UTC calendar days, so two instants on the same local day can still compare as
    // different.
    return year1 == year2 && month1 == month2 && day1 == day2
}
