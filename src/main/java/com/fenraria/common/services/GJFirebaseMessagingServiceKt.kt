/*
 * Debug, info and error log helpers on the service's companion, each prefixing the message with
 * the same tag.
 */
@file:JvmName("GJFirebaseMessagingServiceKt")

package com.fenraria.common.services

import android.util.Log

private const val tag = "GJFirebaseMessagingService"
internal fun GJFirebaseMessagingService.Companion.log(message: String) = Log.d(tag, "$tag> $message")
private fun GJFirebaseMessagingService.Companion.success(message: String) = Log.i(tag, "$tag> $message")
private fun GJFirebaseMessagingService.Companion.error(message: String) = Log.e(tag, "$tag> $message")
