/*
 * Logging helpers that tag each message with the object's class name at info, debug or error
 * level, plus a check of whether this app's package handles the coupon web links.
 */
@file:JvmName("DeepLinksKt")

package com.fenraria.common

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log

internal fun DeepLinks.success(message: String ) {
    Log.i(this::class.simpleName, "${this::class.simpleName}> $message")
}

internal fun DeepLinks.log(message: String ) {
    Log.d(this::class.simpleName, "${this::class.simpleName}> $message")
}

internal fun DeepLinks.error(message: String) {
    Log.e(this::class.simpleName, "${this::class.simpleName}> $message")
}

fun DeepLinks.isAppDefaultLinkHandler(application: Application): Boolean {
    val testIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.coupons.example/anything"))
    val resolution = application.packageManager.resolveActivity(
        testIntent,
        PackageManager.MATCH_DEFAULT_ONLY
    )

    // A null resolution compares as unequal, so the result is false when nothing resolves.
    return resolution?.activityInfo?.packageName.equals("com.fenraria.greenjinncoupons", ignoreCase = false)
}
