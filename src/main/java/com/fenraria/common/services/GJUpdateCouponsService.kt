/*
 * Refreshes coupons in the background for a logged-in user as a WorkManager worker. reschedule
 * cancels requests under the old tags and enqueues one unique one-shot request whose input data
 * holds a load reason's raw value. doWork reads that value back and, when it matches a known
 * reason, launches a coroutine that loads coupons, tracks the count, loads coupon images and
 * schedules further updates. doWork returns success without waiting for that coroutine.
 */
package com.fenraria.common.services

import android.content.Context
import android.util.Log

import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.fenraria.common.models.GJUserCredentials
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.models.coupons.useCases.GJLoadAllCouponsImagesUseCase
import com.fenraria.common.models.coupons.useCases.GJLoadCouponsUseCase
import com.fenraria.common.models.notifications.GJNotification
import com.fenraria.common.models.notifications.Type
import com.fenraria.common.tracking.GJEventsManager
import com.fenraria.common.useCase.GJScheduleUpdatesUseCase
import com.fenraria.common.useCase.GJSuspendableUseCase
import com.fenraria.common.utils.GJLogger
import com.fenraria.common.utils.GJTimeUtils

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GJUpdateCouponsService(context: Context, private val workerParams: WorkerParameters) : Worker(context, workerParams) {

    companion object {
        private val tag = GJUpdateCouponsService::class.java.simpleName
        // Tags of previously used work requests, cancelled before scheduling a new one
        private val oldTags = setOf(tag + "_onShot", tag + "_recurring")
        /**
         * Input-data key, "GJLoadCouponsUseCase.Reason"; reschedule writes it and doWork reads it,
         * so both must use this same key.
         */
        private val kLoadCouponsUseCaseReason = "${GJLoadCouponsUseCase::class.simpleName}.${GJLoadCouponsUseCase.Companion.Reason::class.java.simpleName}"


        /**
         * Returns true once the enqueue call is made, even when KEEP drops the new request; a
         * delay of 0 lets the work run at once.
         */
        fun reschedule(context: Context, reason: GJLoadCouponsUseCase.Companion.Reason, milliseconds: Long = 0): Boolean {
            val wm = WorkManager.getInstance(context)
            // Cancels requests from the earlier tags so they cannot run alongside the new unique
            // request.
            oldTags.forEach { wm.cancelAllWorkByTag(it) }

            val dataBuilder = Data.Builder()
            dataBuilder.putAll(GJMap.withKeyValue(kLoadCouponsUseCaseReason, reason.rawValue).toMutableMap())

            val work = OneTimeWorkRequest.Builder(GJUpdateCouponsService::class.java)
                .setInputData(dataBuilder.build())
                .setInitialDelay(milliseconds, TimeUnit.MILLISECONDS)
                .addTag(tag).build()
            // With KEEP, pending or running work under the same unique name wins and this request
            // is discarded.
            wm.enqueueUniqueWork(tag, ExistingWorkPolicy.KEEP, work)

            return true
        }

        /**
         * The getter builds a new object on each access, so mIsSuccessful belongs to that instance
         * and stays false until execute reschedules.
         */
        val rescheduleOneShotJobUseCase: GJSuspendableUseCase
            get() = object : GJSuspendableUseCase() {

                private var mIsSuccessful = false
                override val isSuccessful: Boolean
                    get() = mIsSuccessful
                override val preferredDispatcher: CoroutineDispatcher
                    get() = Dispatchers.Main

                override suspend fun execute(context: Context?) {
                    withContext(preferredDispatcher) {
                        if (context == null) {
                            GJLogger.errorInOperationOn(
                                GJCoupon::class.java,
                                GJNotification.javaClass,
                                "This useCase requires a valid Context object"
                            )
                            return@withContext
                        }

                        GJEventsManager.track(
                            name = GJUpdateCouponsService::class.simpleName ?: "",
                            properties = GJMap.withKeyValue("Background coupons update", "NOTIFICATION")
                        )

                        val reason = GJLoadCouponsUseCase.Companion.Reason.withNotificationType(Type.CouponsUpdate)

                        // If withNotificationType yields null, nothing is enqueued and the result
                        // stays false.
                        mIsSuccessful = reason?.let { reschedule(context = context, reason = it) } ?: false
                    }
                }
            }
    }

    override fun doWork(): Result {
        val startTime = System.nanoTime()
        log(null, "START.", startTime)
        if (!isUserLogged()) {
            log(null, "user is NOT logged in", startTime)
            return Result.failure()
        }
        // Matches the stored string against every Reason's rawValue; a missing key or an unknown
        // value gives null.
        val reason: GJLoadCouponsUseCase.Companion.Reason? = workerParams.inputData.getString(kLoadCouponsUseCaseReason)?.let { rawValue ->
            GJLoadCouponsUseCase.Companion.Reason.values().find { it.rawValue == rawValue }
        }
        // Returns success rather than failure, so WorkManager does not retry work that has no
        // usable reason.
        if (reason == null) {
            log(null, "job extras has a valid reason for key $kLoadCouponsUseCaseReason", startTime)
            return Result.success()
        }
        // first() throws on an empty set; requests built by reschedule carry tag, so the set is
        // not empty.
        val jobTag = this.workerParams.tags.first()
        log(jobTag, "job parameters are valid. Going to call CouponDataSource.loadCouponsWithReasonAsync()...", startTime)

        // Runs in a new scope that is not awaited; coupons load first, then tracking, images and
        // the next schedule, in that order.
        CoroutineScope(Dispatchers.Default).launch {
            val useCase = GJLoadCouponsUseCase(reason)
            useCase.execute()

            log(jobTag, "CouponDataSource.loadCouponsWithReasonAsync() DONE. Coupons(${useCase.resultFromServer.size}) updated!", startTime)
            markAnswerEvent(useCase.resultFromServer.size, true, startTime)
            log(jobTag, "END.", startTime)

            GJLoadAllCouponsImagesUseCase().execute(applicationContext)

            GJScheduleUpdatesUseCase().execute(applicationContext)
        }
        log(jobTag, "Waiting for the end of UseCase objects...", startTime)

        return Result.success()
    }

    private fun isUserLogged(): Boolean {
        return GJUserCredentials.current?.isValid ?: false
    }

    /**
     * If any step of the chain yields null, returns without tracking; a null count is sent as 0.
     */
    private fun markAnswerEvent(couponsLoaded: Int?, success: Boolean, startTime: Long) {
        val params = GJMap
            .withKeyValue("coupons_loaded", couponsLoaded ?: 0)
            ?.add("success", success)
            ?.add("elapsed_time_s", GJTimeUtils.elapsedSecondsFrom(startTime))
            ?: return
        GJEventsManager.track(name = GJUpdateCouponsService::class.simpleName ?: "", properties = params)
    }

    private fun log(jobTag: String?, string: String, time: Long) {
        // Prefixes the job tag, or the class name when it is null, and appends the seconds since
        // time.
        Log.d(GJUpdateCouponsService::class.simpleName, "${jobTag ?: GJUpdateCouponsService::class.simpleName}> $string (${GJTimeUtils.elapsedSecondsFrom(time)}s)")
    }
}
