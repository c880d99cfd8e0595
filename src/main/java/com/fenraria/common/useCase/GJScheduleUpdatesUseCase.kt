/*
 * Schedules the recurrent coupon update for a random moment after the user's daily end of app
 * usage. That end time depends on the country code, so the schedule differs by country. The delay
 * from now is passed to GJUpdateCouponsService.reschedule, whose result becomes isSuccessful.
 */
package com.fenraria.common.useCase

import android.content.Context
import android.util.Log
import com.fenraria.common.GJEnvironment
import com.fenraria.common.models.GJCountryCode
import com.fenraria.common.models.coupons.useCases.GJLoadCouponsUseCase
import com.fenraria.common.services.GJUpdateCouponsService
import com.fenraria.common.utils.dailyOffUserUsageTime
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Use case to schedule updates
 */
class GJScheduleUpdatesUseCase : GJSuspendableUseCase() {


    private var mIsSuccessful = false

    override val isSuccessful: Boolean
        get() = mIsSuccessful

    // Note that this implementation is country-sensitive. i.e. update may happen not at the same time for all countries.
    override suspend fun execute(context: Context?) {
        context ?: run {
            // This call goes to the private logging error method, not the standard library's
            // throwing error(), so control reaches the return and isSuccessful is left as it was.
            error("This useCase requires a Context object. END.")
            return
        }
        // The country stored in the user info is used first, and the code calculated from the
        // context is only a fallback.
        val userCountryCode = GJEnvironment.userInfoDataSource.userInfoLiveData.value?.countryCode
                ?: GJCountryCode.calculatedCurrentCountryCodeFrom(context)

        val now = Calendar.getInstance()
        val timeWhenUserEndsUsingTheApp = now.dailyOffUserUsageTime(userCountryCode).time

        // Add between 5 and 120 random minutes
        val randomMinutes = (5L..120L).random()
        // For example, an end time of 23:00 with randomMinutes 30 adds 1,800,000 ms and gives a
        // target of 23:30.
        val targetTime = Date(timeWhenUserEndsUsingTheApp + TimeUnit.MILLISECONDS.convert(randomMinutes, TimeUnit.MINUTES))

        // If the target time has already passed, delayMs is negative and is still passed to
        // reschedule unchanged.
        val delayMs = targetTime.time - Date().time

        // Schedule the coupons update
        val reason = GJLoadCouponsUseCase.Companion.Reason.Recurrent
        log("Going to schedule a ${GJUpdateCouponsService::class.simpleName}...")
        mIsSuccessful = GJUpdateCouponsService.reschedule(context, reason, delayMs)
        if (mIsSuccessful) {
            success("Scheduled in ${delayMs}ms (@ $targetTime). END.")
        } else {
            log("${GJUpdateCouponsService::class.simpleName} NOT scheduled! END.")
        }

    }

    private fun error(log: String) {
        Log.e("GJScheduleUpdatesUseCase", "GJScheduleUpdatesUseCase>$log")
    }

    private fun success(log: String) {
        Log.i("GJScheduleUpdatesUseCase", "GJScheduleUpdatesUseCase>$log")
    }

    private fun log(log: String) {
        Log.d("GJScheduleUpdatesUseCase", "GJScheduleUpdatesUseCase>$log")
    }
}
