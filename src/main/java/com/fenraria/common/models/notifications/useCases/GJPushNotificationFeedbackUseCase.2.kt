package com.fenraria.common.models.notifications.useCases

import com.fenraria.common.models.notifications.GJNotification
import com.fenraria.common.utils.GJLogger

/**
 * Logging functions
 */

private fun GJPushNotificationFeedbackUseCase.log(message: String) = GJLogger.logOperationOn(
  GJNotification::class.java,
  this::class.java,
  message,
)

/**
 * Like log, these report against GJNotification with the receiver's runtime class; only the
 * GJLogger severity call differs.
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

private fun GJPushNotificationFeedbackUseCase.warning(message: String) = GJLogger.warningInOperationOn(
  GJNotification::class.java,
  this::class.java,
  message,
)
