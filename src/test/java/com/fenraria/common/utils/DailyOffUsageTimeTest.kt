package com.fenraria.common.utils

import android.app.Application
import com.fenraria.common.models.GJCountryCode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/** The time the background coupon update and receipt sending are scheduled from. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DailyOffUsageTimeTest {
    @Test fun isTheCountrysNextMidnightWhateverTheDevicesZone() {
        // 23:00 in London on 13 June 2026, already 07:00 on the 14th in Tokyo.
        val tokyo = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo")).apply { timeInMillis = 1781388000000L }
        assertEquals(Date(1781391600000L), tokyo.dailyOffUserUsageTime(GJCountryCode.GB))
    }
}
