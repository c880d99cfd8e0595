/*
 * Top-level extensions for fragment transactions, starting activities and clearing notifications.
 * They are exposed to Java under the GJBaseActivityKt class name.
 */
@file:JvmName("GJBaseActivityKt")

package com.fenraria.common.activities

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

/**
 * A null fragment returns the same transaction unchanged, so calls can still be chained.
 */
fun FragmentTransaction.safeRemove(fragment: Fragment?) = fragment?.let {
    this.remove(it)
} ?: this



/**
 * Uses the process-wide request code from GJBaseActivity.
 */
fun Intent.startWithFinishOnSuccessRequestCode(activity: GJBaseActivity) {
    activity.startActivityForResult(this, GJBaseActivity.finishOnSuccessRequestCode)
}

fun Context.clearAllNotifications() {
    // A failed cast skips the call, and exceptions from cancelAll are swallowed.
    getSystemService(Context.NOTIFICATION_SERVICE).let { it as? NotificationManager }?.let {
        runCatching {
            it.cancelAll()
        }
    }
}

fun Intent.startOn(activity: Activity) = activity.startActivity(this)


fun Intent.startOn(activity: Activity, requestCode: Int) = activity.startActivityForResult(this, requestCode)
