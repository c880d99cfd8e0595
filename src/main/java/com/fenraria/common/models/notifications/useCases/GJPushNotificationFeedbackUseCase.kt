/*
 * Sends a push notification acknowledgment for an impression or an opened action to the server
 * through GJEnvironment.userService. It records whether the HTTP response was successful. The
 * notification id and type are fixed at construction. execute runs on preferredDispatcher, sends
 * nothing when the id is missing, and logs each outcome through the file-private GJLogger wrappers
 * below. isSuccessful means something only after execute has returned.
 */
package com.fenraria.common.models.notifications.useCases

import android.content.Context

import com.fenraria.common.GJEnvironment
import com.fenraria.common.models.notifications.GJNotification
import com.fenraria.common.models.notifications.Type
import com.fenraria.common.network.request.GJNotificationAcknowledgmentRequest
import com.fenraria.common.useCase.GJSuspendableUseCase

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext

import retrofit2.Response
import com.fenraria.common.utils.GJLogger

/**
 * @param notification the [GJNotification] instance whose acknowledgment is sent to the server
 * through the body [GJNotificationAcknowledgmentRequest].
 * @param action the [GJPushNotificationFeedbackAction] reported with the acknowledgment.
 */
@Suppress("RedundantNullableReturnType")
class GJPushNotificationFeedbackUseCase(
        private val notification: GJNotification?,
        private val action: GJPushNotificationFeedbackAction = GJPushNotificationFeedbackAction.impression
) : GJSuspendableUseCase() {

    /**
     * Stays false until execute gets a successful response, and stays false when the id is missing
     * or the request fails.
     */
    private var mIsSuccessful = false

    /**
     * A blank id counts as missing, the same as a null notification or a null notificationId.
     */
    private val validNotificationId: String? = notification?.notificationId?.takeIf { it.isNotBlank() }

    /**
     * A null notification or a null type is reported as Other, both in the request body and in the
     * log messages.
     */
    private val type: Type = notification?.type  ?: Type.Other

    private val successMessage: String
        get() = "The acknowledgment for a ${GJNotification::class.java.simpleName} object with ${
            type
                .rawValue
        } as Type was sent to server. END."

    override val isSuccessful: Boolean get() {
        return mIsSuccessful
    }

    override suspend fun execute(context: Context?) = withContext(preferredDispatcher) {

        // No request is sent without an id, so mIsSuccessful stays false.
        if (validNotificationId==null) {
            // Set the error
            error("The given ${GJNotification::class.java.simpleName} object has NOT a valid notificationId. END.")
            return@withContext
        }

        // Set the log
        log("Sending acknowledgment for a ${GJNotification::class.java.simpleName} object with ${
            type
                .rawValue
        } as Type...")

        val userService = GJEnvironment.userService
        // Any other Throwable from building or sending the request is logged, becomes a null
        // response and counts as failure; cancellation is passed on.
        val response: Response<*>? = try {
            val body = GJNotificationAcknowledgmentRequest(type, validNotificationId, action)
            userService.notificationAcknowledgment(body)
        } catch (t: CancellationException) {
            // Catching this as a Throwable would let the coroutine go on after it has been
            // cancelled.
            throw t
        } catch (t: Throwable) {
            warning("Sending the acknowledgment threw: $t")
            null
        }

        // A null response and a non-2xx status both count as failure; for example, a 404 response
        // sets mIsSuccessful to false.
        mIsSuccessful = response?.isSuccessful ?: false
        if (!mIsSuccessful) {
            // Set the error
            error("The given ${GJNotification::class.java.simpleName} object has NOT a valid notificationId. END.")
            return@withContext
        }

        // Set the success message
        success(successMessage)
    }

}

/**
 * Logging functions
 */

private fun GJPushNotificationFeedbackUseCase.log(message: String) = GJLogger.logOperationOn(
  GJNotification::class.java,
  this::class.java,
  message,
)

/**
 * Each wrapper names GJNotification as the subject and passes the use case's runtime class to
 * GJLogger.
 */
private fun GJPushNotificationFeedbackUseCase.error(message: String) = GJLogger.errorInOperationOn(
  GJNotification::class.java,
  this::class.java,
  message,
)

private fun GJPushNotificationFeedbackUseCase.success(message: String) = GJLogger.successInOperationOn(
  GJNotification::class.java,
  this::class.java,
  message,
)

/**
 * In this file, warning is used only for the exception caught while sending the request.
 */
private fun GJPushNotificationFeedbackUseCase.warning(message: String) = GJLogger.warningInOperationOn(
  GJNotification::class.java,
  this::class.java,
  message,
)
