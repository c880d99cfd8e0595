/*
 * Posts a GJNotification as an Android system notification and returns whether one was posted. It
 * first checks that the notification is not silent and has a title and body. It then asks
 * DynamicFeatures for a main activity intent and copies the notification's toMap entries into it
 * as extras. That intent is wrapped in a one-shot PendingIntent, the notification is built on the
 * "General" channel, and the channel is created on Android O and later just before notify.
 */
package com.fenraria.common.models.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.Log

import androidx.core.app.NotificationCompat

import com.fenraria.common.DynamicFeatures
import com.fenraria.common.R
import com.fenraria.common.utils.GJColors
import com.fenraria.common.utils.getSimpleNameObjectString

import kotlin.random.Random

@Suppress("RedundantNullableReturnType")
fun GJNotification.show(context: Context, bitmap: Bitmap? = null) : Boolean {

    // A silent notification, or one with an empty title or body, is not posted, and false tells
    // the caller that nothing was shown.
    if (isSilent) {
        return false
    }

    if (TextUtils.isEmpty(title)) {
        return false
    }

    if (TextUtils.isEmpty(body)) {
        return false
    }

    // The intent carries title and body; null means no main activity is available, and the
    // notification is dropped.
    val mainActivityIntent: Intent? = DynamicFeatures.InstalledAndInstantApp.ActivitiesWithInputValues.MainActivity().newIntentIfAvailable(
            context,
            title,
            body
    )

    if (mainActivityIntent==null) {
        Log.e("GJNotification","No ${Intent::class.java.getSimpleNameObjectString()} was provided by GJBaseApplication")
        return false
    }

    // Each toMap entry becomes an extra under its key; a value that is not a String is put as a
    // null extra.
    toMap.keys.forEach {key ->
        val value: String? = toMap[key] as? String
        mainActivityIntent.putExtra(
                key,
                value
        )
    }

    // A random request code in 0..9998 makes reuse of an earlier PendingIntent for an equal intent
    // unlikely, so each notification usually keeps its own extras.
    val pendingIntent = PendingIntent.getActivity(
            context,
            Random.nextInt(9999), /* Request code */
            mainActivityIntent,
            PendingIntent.FLAG_ONE_SHOT
    )
    val defaultSoundUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    val builder = NotificationCompat.Builder(context, "General")
        .setContentTitle(title)
        .setContentText(body)
        .setAutoCancel(true)
        .setSound(defaultSoundUri)
        .setStyle(NotificationCompat.BigTextStyle().bigText(body))
        .setContentIntent(pendingIntent)
        .setSmallIcon(R.drawable.notification_icon)
        .setColor(GJColors.getOrRandom(R.color.default_green))

    // With a bitmap, BigPictureStyle replaces the BigTextStyle set above, and the bitmap is also
    // shown as the large icon.
    bitmap?.also { _bitmap ->
        builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(_bitmap).bigLargeIcon(null))
                .setLargeIcon(_bitmap)
    }

    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    // Notification channels exist only from Android O, and the channel must be registered before
    // notify or nothing is shown there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val channel = NotificationChannel("General", "General", NotificationManager.IMPORTANCE_DEFAULT)
        notificationManager.createNotificationChannel(channel)
    }

    // Notifications with equal collapseKey hashes share an id, so a later one replaces the earlier
    // one on screen.
    notificationManager.notify(collapseKey.hashCode(), builder.build())

    return true
}
