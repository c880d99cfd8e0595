/*
 * Shows a push notification with a downloaded picture, run as a WorkManager job.
 * rescheduleOneShotJob, or the use case that wraps it, serializes the notification to JSON, tags
 * the job with that JSON's MD5, cancels any job with the same tag and enqueues a new one. When
 * WorkManager runs doWork, it rebuilds the notification from the JSON, picks an image URL, and the
 * shared Coil image loader fetches the image asynchronously. The loader's callback then shows the
 * notification, with the bitmap on success and without it on error.
 */
package com.fenraria.common.services

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import coil.request.ImageRequest
import coil.target.Target
import com.fenraria.common.components.getBitmap
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.notifications.GJNotification
import com.fenraria.common.models.notifications.Type
import com.fenraria.common.models.notifications.show
import com.fenraria.common.network.GJNetwork
import com.fenraria.common.network.extensions.toURLOrNull
import com.fenraria.common.useCase.GJSuspendableUseCase
import com.fenraria.common.utils.md5
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GJBigPictureNotificationService(
    private val context: Context,
    private val workerParams: WorkerParameters) : Worker(context, workerParams) {

    companion object {
        private const val kNotification = "notification"
        /**
         * Returns false without scheduling anything unless the notification's type exists and has
         * showImage set to true; otherwise returns true once the request is handed to WorkManager.
         */
        fun rescheduleOneShotJob(context: Context, notification: GJNotification): Boolean {
            if (notification.type?.showImage != true) return false
            val instance = WorkManager.getInstance(context)
            val dataBuilder = Data.Builder()
            // Data holds no nested map (fcm_options), so the notification travels as its JSON.
            dataBuilder.putString(kNotification, notification.toMap.json)
            // The MD5 of the notification payload tags the job, so a rescheduled one replaces the pending one.
            val tag = notification.toMap.json.md5
            // Cancelling first means that two calls with an identical payload leave only the
            // newest job pending.
            instance.cancelAllWorkByTag(tag)
            return OneTimeWorkRequest.Builder(GJBigPictureNotificationService::class.java)
                .setInputData(dataBuilder.build())
                .addTag(tag)
                .build()
                .let { instance.enqueue(it); true }
        }
        /**
         * Runs rescheduleOneShotJob on Dispatchers.Main; with a null context nothing is scheduled
         * and isSuccessful stays false.
         */
        class RescheduleOneShotJobUseCase(private val notification: GJNotification) :
            GJSuspendableUseCase() {
            var mIsSuccessful = false
            override val preferredDispatcher: CoroutineDispatcher get() = Dispatchers.Main
            override suspend fun execute(context: Context?) {
                withContext(preferredDispatcher) {
                    context?.let { mIsSuccessful = rescheduleOneShotJob(it, notification) }
                }
            }

            override val isSuccessful get() = mIsSuccessful
        }
    }

    override fun doWork(): Result {
        val notification = GJNotification(GJMap(workerParams.inputData.getString(kNotification) ?: "{}"))
        // Only an explicit false is rejected here; a null type still proceeds, unlike
        // rescheduleOneShotJob, which requires true.
        if (notification.type?.showImage == false)
            return Result.failure().also { error("No ${GJNotification::class.simpleName} object is NOT a kind of ${Type.Image.name}") }
        // A candidate counts only if toURLOrNull parses it, so mediaUrl is also tried when
        // imageUrl is present but invalid.
        var url = notification.imageUrl?.takeIf { it.toURLOrNull != null } // Extracting the image URL.
        if (url == null) url = notification.mediaUrl?.takeIf {
            it.toURLOrNull != null
        } // If no imageUrl exists, go for the mediaUrl.
        if (url == null) return Result.failure()
            .also { error("No ${GJNotification::class.simpleName} object doesn't carry a valid URL") }
        log("Going to download the image from $url...")
        val request = ImageRequest.Builder(context)
            .data(url).target(object : Target {
                override fun onError(error: Drawable?) {
                    showNotificationWith(notification) // The thing is, if we fail to download the image, it is still important to show the Notification.
                }

                override fun onSuccess(result: Drawable) {
                    showNotificationWith(notification, result.getBitmap())
                }
            })
            .build()
        // Downloading the image using the Default NET Image loader defined in our network
        GJNetwork.defaultImageLoader.enqueue(request)

        // Success is reported as soon as the download is enqueued; the notification appears later
        // from the Target callback, and a failed download never turns into a worker failure.
        return Result.success()
    }

    /**
     * Always returns true; the bitmap only decides which log line is written and what is passed to
     * show.
     */
    private fun showNotificationWith(
        notification: GJNotification,
        bitmap: Bitmap? = null
    ): Boolean {
        bitmap?.let { success("Going to display the notification in the System.") }
            ?: warning("No ${Bitmap::class.simpleName} object found.")
        notification.show(context, bitmap)
        log("DONE.")
        return true
    }
}
