/*
 * Shared time-unit constants, date formatters and elapsed-time and countdown helpers. Formatters
 * declared with get() build a new SimpleDateFormat on each access. The UTC formatters are built
 * once in init and shared. sortedDateFormatters lists the shared formatters that built
 * successfully, plus a date-only one. The elapsed-time helpers expect a start value taken from
 * System.nanoTime.
 */
package com.fenraria.common.utils

import android.content.Context
import com.fenraria.common.R
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.floor
import kotlin.math.pow

object GJTimeUtils {
    val invalidMonth = -1

    const val millisecondsPerSecond: Long = 1000

    const val secondsPerMinute: Long = 60

    const val minutesPerHour: Long = 60

    private const val hoursPerDay: Long = 24

    const val daysPerWeek: Long = 7

    const val millisecondsPerMinute: Long = millisecondsPerSecond * secondsPerMinute

    const val millisecondsPerHour: Long = millisecondsPerMinute * minutesPerHour

    const val millisecondsPerDay: Long = millisecondsPerHour * hoursPerDay

    const val secondsPerHour: Long = secondsPerMinute * minutesPerHour

    const val secondsPerDay: Long = secondsPerHour * hoursPerDay

    const val minutesPerDay: Long = minutesPerHour * hoursPerDay

    const val nanosecondsPerMilliSecond: Long = 1000 * 1000

    val nanosecondsPerSecond: Long = 10.0.pow(9).toLong()

    val nanosecondsPerDay: Long = 24.toLong() * 60.toLong() * 60.toLong() * 1000 * 1000 * 1000

    val nanosecondsPerHour: Long = 60.toLong() * 60.toLong() * 1000 * 1000 * 1000

    /**
     * A new instance on every read, so callers never share this formatter's mutable state; only
     * this one follows the device locale.
     */
    val displayableDateOnlyDateFormat get() = SimpleDateFormat("d MMMM yyyy", Locale.getDefault())

    val displayableHoursOnlyDateFormat get() = SimpleDateFormat("h:mm a", Locale.ENGLISH)

    val dateOfBirthAPIFormat get() = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)

    val monthShortNameOnlyFormat get() = SimpleDateFormat("MMM", Locale.ENGLISH)

    val yearOnlyFormat get() = SimpleDateFormat("yyyy", Locale.ENGLISH)

    val dayOfMonthOnlyFormat get() = SimpleDateFormat("dd", Locale.ENGLISH)

    val UTCDateWithExplicitTimeZoneFormatter: SimpleDateFormat?

    val UTCDateFormatter: SimpleDateFormat?

    val UTCDateFormatterWithUTCTimezone: SimpleDateFormat

    /**
     * No zone in the pattern, so text is read and written in the default time zone.
     */
    val UTCDateFormatterWithoutZ = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)

    /**
     * Lazy, so the list is built after init has assigned the nullable formatters; listOfNotNull
     * drops any that came back null. Order runs from timestamp with offset down to date only.
     */
    val sortedDateFormatters: List<DateFormat> by lazy {
        listOfNotNull(
            UTCDateWithExplicitTimeZoneFormatter,
            UTCDateFormatter,
            UTCDateFormatterWithoutZ,
            dateOfBirthAPIFormat
        )
    }

    init {
        // Uses the ZZZZZ pattern only when the XXX pattern yields null.
        UTCDateWithExplicitTimeZoneFormatter =
            "yyyy-MM-dd'T'HH:mm:ssXXX".toSimpleDateFormatOrNull(Locale.ENGLISH) ?: "yyyy-MM-dd'T'HH:mm:ssZZZZZ".toSimpleDateFormatOrNull(
                Locale.ENGLISH
            )
        UTCDateFormatter = "yyyy-MM-dd'T'HH:mm:ss'Z'".toSimpleDateFormatOrNull(Locale.ENGLISH)
        // Same pattern as UTCDateFormatter, but with its zone fixed to UTC.
        UTCDateFormatterWithUTCTimezone =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") }
    }

    /**
     * Example: start 1_000_000_000, now 2_500_000_000 gives 1.5 seconds.
     */
    fun elapsedSecondsFrom(start: Long): Double {
        val current = System.nanoTime()
        return (current - start).toDouble() / nanosecondsPerSecond.toDouble()
    }

    @Deprecated(message = "use instead measure measureNanoTime defined by Kotlin stlib")
    fun elapsedSecondsStringFrom(start: Long): String {
        if (isReleaseBuild()) {
            return "-s"
        }

        // Six decimals, using the default locale's decimal separator.
        return "${String.format("%.6f", elapsedSecondsFrom(start))}s"
    }

    fun expirationStringFrom(date: Date?, context: Context): String {
        if (date == null) return ""

        date.let { expirationDate ->
            val seconds = TimeUnit.MILLISECONDS.toSeconds(expirationDate.time - System.currentTimeMillis())

            // toSeconds truncates, so anything under one second away returns empty too.
            if (seconds == 0L) return ""

            // Tests are strict: exactly 86400 s falls to the hours branch as 24 HRS, and 90000 s
            // gives 1 DAYS. A past date gives negative seconds, which fall through to the seconds
            // branch.
            return if (seconds > secondsPerDay)
                floor((seconds / secondsPerDay).toDouble()).toInt().toString() + context.getString(R.string.DAYS)
            else if (seconds > secondsPerHour)
                floor((seconds / secondsPerHour).toDouble()).toInt().toString() + context.getString(R.string.HRS)
            else if (seconds > secondsPerMinute)
                floor((seconds / secondsPerMinute).toDouble()).toInt().toString() + context.getString(R.string.MINS)
            else
                seconds.toString() + context.getString(R.string.SECS)
        }
    }
}
