package com.fenraria.common.services

import android.content.Context
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GJFirebaseTokenService(private val context: Context, private val workerParams: WorkerParameters)
    : Worker(context, workerParams) {

    /**
     * Success is returned before the upload runs, so WorkManager never sees an upload failure and
     * never retries it.
     */
    override fun doWork(): Result {
        CoroutineScope(Dispatchers.Default).launch{
            val useCase = GJPushNotificationTokenUseCase()
            useCase.execute(context)
        }
        return Result.success()
    }


    companion object {
        private val oneShotTag = "GJFirebaseTokenService" + "_oneShot"

        /**
         * This work is for sending the push notification token to the backend
         */
        fun rescheduleOneShotJob(context: Context?): Boolean {
            // Without a context nothing is scheduled and false is returned.
            context ?: return false
            val workManager = WorkManager
                .getInstance(context)

            // Earlier pending requests are cancelled first, so repeated token changes leave one
            // queued upload.
            workManager
                .cancelAllWorkByTag(oneShotTag)

            val workRequest = OneTimeWorkRequest
                .Builder(GJFirebaseTokenService::class.java)
                .addTag(oneShotTag)
                .build()


            workManager
                .enqueue(workRequest)

            return true
        }
    }
}
