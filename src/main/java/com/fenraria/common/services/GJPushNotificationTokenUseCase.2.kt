package com.fenraria.common.services

import android.util.Log

/**
 * These helpers use the class's simple name as the tag and also prefix each message with it.
 */
private fun GJPushNotificationTokenUseCase.log(string: String) {
    Log.d(GJPushNotificationTokenUseCase::class.simpleName, "${GJPushNotificationTokenUseCase::class.simpleName}> $string")
}
private fun GJPushNotificationTokenUseCase.error(string: String) {
    Log.e(GJPushNotificationTokenUseCase::class.simpleName, "${GJPushNotificationTokenUseCase::class.simpleName}> $string")
}
private fun GJPushNotificationTokenUseCase.success(string: String) {
    Log.i(GJPushNotificationTokenUseCase::class.simpleName, "${GJPushNotificationTokenUseCase::class.simpleName}> $string")
}
