/*
 * Wraps date parsing, formatting and format creation so that failures return null instead of
 * throwing. It also computes calendar results in a country's zone or the device zone. The Period
 * comparison needs API 26 and otherwise returns a fixed triple.
 */
package com.fenraria.common.utils

import android.os.Build
import androidx.annotation.RequiresApi
import com.fenraria.common.BuildConfig
import com.fenraria.common.models.GJCountryCode
import com.fenraria.common.models.defaultTimeZone
import java.text.SimpleDateFormat
import java.time.Period
import java.time.ZoneId
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * A null string, or text the pattern cannot read, throws, and both cases return null.
 */
fun SimpleDateFormat.parseOrNull(string: String?): Date? {

    return try {
        parse(string)
    } catch (ignore: Exception) {
        null
    }
}

fun SimpleDateFormat.safeFormat(date: Date?): String? {
    return try {
        format(date)
    } catch (ignore: Exception) {
        null
    }
}

fun isReleaseBuild() = BuildConfig.BUILD_TYPE == "release"

fun Number.getToDate() = Date(this.toLong())

/**
 * Moves this calendar, mutating it, to the next midnight in the country's zone, so 14:30 on the
 * 3rd becomes 00:00 on the 4th.
 */
fun Calendar.dailyOffUserUsageTime(countryCode: GJCountryCode): Date {
    // The country's zone is set first and the instant read back into the fields, so the fields
    // below are that zone's day and hours.
    timeZone = countryCode.defaultTimeZone
    timeInMillis = timeInMillis
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    add(Calendar.DAY_OF_MONTH, 1)
    return time
}

val Date.toStringWithDateOfBirthAPIFormat: String?
    get() = GJTimeUtils.dateOfBirthAPIFormat.safeFormat(this)

fun String.toSimpleDateFormatOrNull(locale: Locale = Locale.ENGLISH): SimpleDateFormat? {

    return try {
        SimpleDateFormat(this, locale)
    } catch (e: Exception) {
        null
    }
}

/**
 * Returns days, months and years from this date to date2 in the device zone, so 10 Jan 2020 to 15
 * Mar 2021 gives (5, 2, 1). Below API 26, or with a null date, it returns (1, 0, 0).
 */
fun Date?.compare(date2: Date?): Triple<Int, Int, Int>{
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return Triple(1,0,0)

    val date1ToLocalDate = this.getToLocalDate()
    val date2ToLocalDate = date2.getToLocalDate()


    if (date1ToLocalDate != null && date2ToLocalDate != null) {
        val diff = Period.between(date1ToLocalDate, date2ToLocalDate)
        return  Triple(diff.days, diff.months, diff.years)
    }
    return Triple(1,0,0)
}

@RequiresApi(Build.VERSION_CODES.O)
fun Date?.getToLocalDate() = this?.toInstant()
    ?.atZone(ZoneId.systemDefault())
    ?.toLocalDate()
