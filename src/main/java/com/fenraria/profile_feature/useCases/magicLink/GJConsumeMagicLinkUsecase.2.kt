package com.fenraria.profile_feature.useCases.magicLink

import android.app.Activity
import android.content.Intent
import android.net.UrlQuerySanitizer
import android.util.Log

/**
 * This returns null for a null receiver, otherwise the value of the "hash" query parameter.
 */
fun String?.getStringToMagicLinkHash() = this?.let {
    UrlQuerySanitizer(this).getValue("hash")
}

/**
 * This is true only when the string contains pathKeyword and carries a non-empty hash.
 */
fun String?.isValidMagicLink() = this?.let {
    // TODO: Improve implementation
    if (this.contains(GJConsumeMagicLinkUseCase.pathKeyword)) {
        UrlQuerySanitizer(this).getValue("hash")
    } else null
}.isAValidStringToConsume()

internal fun String?.isAValidStringToConsume() =
    this != null && length > 0

internal fun Activity?.getStringToConsume(): String? {
    // Only ACTION_VIEW intents whose data contains pathKeyword yield a hash. Anything else gives
    // null.
    return this?.intent?.takeIf {
        it.action == Intent.ACTION_VIEW
    }?.dataString
        // Extract only Magic Link string
        ?.let { if (it.contains(GJConsumeMagicLinkUseCase.pathKeyword)) it else null }
        ?.let {
            UrlQuerySanitizer(it).getValue("hash")
        }
}

/*
    Logging: Helper fun
 */
private fun GJConsumeMagicLinkUseCase.msg(message: String) =
    "${GJConsumeMagicLinkUseCase::class.simpleName}> $message"

internal fun GJConsumeMagicLinkUseCase.log(message: String) {
    Log.d(GJConsumeMagicLinkUseCase::class.simpleName, msg(message))
}

internal fun GJConsumeMagicLinkUseCase.error(message: String) {
    Log.e(GJConsumeMagicLinkUseCase::class.simpleName, msg(message))
}

internal fun GJConsumeMagicLinkUseCase.success(message: String) {
    Log.i(GJConsumeMagicLinkUseCase::class.simpleName, msg(message))
}
