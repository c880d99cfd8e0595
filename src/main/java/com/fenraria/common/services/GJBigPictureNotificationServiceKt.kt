/*
 * Logging helpers for GJBigPictureNotificationService that write to Logcat at debug, error, info
 * and warning level, each using the class's simple name both as the tag and as a "Name> " prefix
 * on the message.
 */
@file:JvmName("GJBigPictureNotificationServiceKt")

package com.fenraria.common.services

import android.util.Log

internal fun GJBigPictureNotificationService.log(string: String) =
    GJBigPictureNotificationService::class.simpleName.let { Log.d(it, "$it> $string") }

internal fun GJBigPictureNotificationService.error(string: String) =
    GJBigPictureNotificationService::class.simpleName.let { Log.e(it, "$it> $string") }

internal fun GJBigPictureNotificationService.success(string: String) =
    GJBigPictureNotificationService::class.simpleName.let { Log.i(it, "$it> $string") }

internal fun GJBigPictureNotificationService.warning(string: String) =
    GJBigPictureNotificationService::class.simpleName.let { Log.w(it, "$it> $string") }
