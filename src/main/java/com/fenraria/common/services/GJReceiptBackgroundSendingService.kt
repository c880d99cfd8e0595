/*
 * Schedules and runs a one-shot background job that initializes receipts and attaches their
 * photos. The companion's rescheduleOneShotJob cancels any pending job under its tag, then
 * enqueues a new one timed to start a random 10 to 45 minutes before the daily off-usage time for
 * the user's country. WorkManager later calls doWork, which runs the use case and reports success
 * or retry.
 */
package com.fenraria.common.services

import android.content.Context
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.fenraria.common.GJEnvironment
import com.fenraria.common.models.GJCountryCode
import com.fenraria.common.models.receipts.useCases.GJInitAndAddPhotosForAllReceiptsAsyncUseCase
import com.fenraria.common.utils.dailyOffUserUsageTime
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

class GJReceiptBackgroundSendingService(
    private val context: Context,
    private val workerParams: WorkerParameters
) : Worker(context, workerParams) {

    override fun doWork(): Result {
        return try {
            // doWork must return its Result synchronously, so runBlocking waits for the suspending
            // use case to finish.
            runBlocking {
                GJInitAndAddPhotosForAllReceiptsAsyncUseCase().execute(context)
            }
            Result.success()
        } catch (e: Exception) {
            // Any exception asks WorkManager to run the work again later instead of failing it.
            Result.retry()
        }
    }

    companion object {
        /**
         * Shared tag lets each reschedule cancel the previously queued request.
         */
        private val oneShotTag = GJReceiptBackgroundSendingService::class.simpleName + "_oneShot"

        fun rescheduleOneShotJob(context: Context?): Boolean {
            if (context == null) return false
            val workManager = WorkManager.getInstance(context)

            // Uses the live user info's country code when present, otherwise calculates one from
            // the context.
            val countryCode =
                GJEnvironment.userInfoDataSource.userInfoLiveData.value
                    ?.countryCode
                ?: GJCountryCode.calculatedCurrentCountryCodeFrom(context)
            val calendar = Calendar.getInstance()
            val plusConstrainedRandomMinutes = (10..45).random()

            // Run a random number of minutes before the daily off-usage time
            val delayMilliseconds =
                calendar.dailyOffUserUsageTime(
                    countryCode)
                    .time -
                        TimeUnit.MILLISECONDS.convert(plusConstrainedRandomMinutes.toLong(), TimeUnit.MINUTES) - Date().time
            workManager.cancelAllWorkByTag(oneShotTag)
            val myWorkRequest = OneTimeWorkRequest.Builder(GJReceiptBackgroundSendingService::class.java)
                .addTag(oneShotTag)
                .setInitialDelay(delayMilliseconds, TimeUnit.MILLISECONDS)
                .build()
            workManager.enqueue(myWorkRequest)

            // Returns false only when no context was given.
            return true
        }
    }
}
