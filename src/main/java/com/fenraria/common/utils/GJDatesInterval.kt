/*
 * Represents a date range that can only be created through from. It counts the whole years between
 * its ends and checks whether a date falls inside the range, with both ends included. The Calendar
 * views are rebuilt on every read, so callers may change them without affecting the interval.
 */
package com.fenraria.common.utils

import java.util.Calendar
import java.util.Date
import java.util.Locale

class GJDatesInterval private constructor(
    private val startDate: Date,
    private val endDate: Date
) {
    companion object {
        fun from(startDate: Date?, endDate: Date?): GJDatesInterval? {
            if (startDate == null) return null
            if (endDate == null) return null
            // Equal dates are rejected too, so every interval has a start strictly before its end.
            if (!startDate.before(endDate)) return null
            return GJDatesInterval(startDate, endDate)
        }
    }

    val yearsBetween: Int
        get() {
            val startCalendar = startDateCalendar
            val endCalendar = endDateCalendar
            val diff = endCalendar[Calendar.YEAR] - startCalendar[Calendar.YEAR]
            // Subtracts one when the end's month and day fall before the start's, so 2010-06-15 to
            // 2020-06-14 gives 10 - 1 = 9. Time of day is ignored.
            if (startCalendar[Calendar.MONTH] > endCalendar[Calendar.MONTH] ||
                startCalendar[Calendar.MONTH] == endCalendar[Calendar.MONTH] &&
                startCalendar[Calendar.DAY_OF_MONTH] > endCalendar[Calendar.DAY_OF_MONTH]
            ) {
                return diff - 1
            }
            return diff
        }

    val startDateCalendar: Calendar
        get() {
            val calendar = Calendar.getInstance(Locale.ENGLISH)
            calendar.time = startDate
            return calendar
        }
    val endDateCalendar: Calendar
        get() {
            val calendar = Calendar.getInstance(Locale.ENGLISH)
            calendar.time = endDate
            return calendar
        }

    operator fun contains(date: Date) =
        startDate == date || endDate == date || startDate.before(date) && date.before(endDate)
}
