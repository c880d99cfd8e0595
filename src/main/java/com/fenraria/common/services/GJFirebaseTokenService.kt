package com.fenraria.common.services

import android.content.Context
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class GJFirebaseTokenService(private val context: Context, private val workerParams: WorkerParameters)
    : Worker(context, workerParams) {

    /**
     * The upload runs to completion before a result is returned; a failed upload is retried by
     * WorkManager.
     */
    override fun doWork(): Result {
        val useCase = GJPushNotificationTokenUseCase()
        runBlocking(Dispatchers.Default) { useCase.execute(context) }
        return if (useCase.isSuccessful) Result.success() else Result.retry()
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
