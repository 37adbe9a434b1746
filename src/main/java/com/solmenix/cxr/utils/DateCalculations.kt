/*
 * Day-level date helpers that count in UTC through asCalendar.
 */
package com.solmenix.cxr.utils

import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

fun Date.startOfDay(): Date {
    val calendar = asCalendar()
    calendar.set(Calendar.MILLISECOND, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.HOUR_OF_DAY, 0)
    return calendar.time
}

fun Date.daysSince(date: Date): Int {
    val dateAtStartOfDay = date.startOfDay()
    val today = this.startOfDay()
    val differenceMillis = today.time - dateAtStartOfDay.time
    // Both ends sit on UTC midnights, so 3 Mar 01:00 since 1 Mar 23:00 gives 2. A later argument
    // gives a negative count.
    return (differenceMillis / TimeUnit.DAYS.toMillis(1)).toInt()
}
