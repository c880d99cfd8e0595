/*
 * Logging helpers for GJCouponSharingUseCase that prefix every message with the class name and log
 * it under that tag at debug, error or info level.
 */
@file:JvmName("GJCouponSharingUseCaseKt")

package com.fenraria.common.useCase

import android.util.Log

internal fun GJCouponSharingUseCase.log(message: String) {
	Log.d(GJCouponSharingUseCase::class.simpleName, msg(message))
}

internal fun GJCouponSharingUseCase.error(message: String) {
	Log.e(GJCouponSharingUseCase::class.simpleName, msg(message))
}

internal fun GJCouponSharingUseCase.success(message: String) {
	Log.i(GJCouponSharingUseCase::class.simpleName, msg(message))
}

private fun GJCouponSharingUseCase.msg(message: String): String {
	// For example, "END" becomes "GJCouponSharingUseCase> END".
	return "${GJCouponSharingUseCase::class.simpleName}> $message"
}
