/*
 * Sets up process-wide services when the app process starts. It prepares the Facebook events
 * tracker in the background and initializes EmojiCompat with an emoji font fetched through the
 * Google Play services font provider. It also registers a process lifecycle observer that
 * refreshes the shared config data source from GJEnvironment when the app status changes.
 */
package com.fenraria.common

import android.content.Context
import android.util.Log

import androidx.core.provider.FontRequest
import androidx.emoji.text.EmojiCompat
import androidx.emoji.text.FontRequestEmojiCompatConfig
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDexApplication

import com.fenraria.greenjinncoupons.core.tracking.GJFacebookEventsTracker

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

open class GJBaseApplication : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()

        GJFacebookEventsTracker.prepareAsync(this, null);

        // The certificate array lets the font provider's signature be checked before the font is
        // accepted.
        val fontRequest = FontRequest(
            "com.google.android.gms.fonts",
            "com.google.android.gms",
            "Noto Color Emoji Compat",
            R.array.com_google_android_gms_fonts_certs_prod
        )

        EmojiCompat.init(FontRequestEmojiCompatConfig(this, fontRequest))

        val observer = GJProcessLifecycleObserver()
        observer.onAppStatusChanged = { old, new ->
            if (old == GJProcessLifecycleObserver.AppStatus.Background || new == GJProcessLifecycleObserver.AppStatus.Foreground) {
                // Each refresh gets a new scope on Dispatchers.Default, off the main thread.
                // Nothing keeps or cancels that scope, so the job is not tied to any lifecycle.
                CoroutineScope(Dispatchers.Default).launch {
                    GJEnvironment.configDataSource.refresh()
                }
            }
        }
        (ProcessLifecycleOwner.get().lifecycle).addObserver(observer)
    }

    companion object {
        /**
         * Both hooks default to returning null and can be reassigned by other code.
         */
        var kShowCouponResultCodeFromGJMainActivity: () -> Int? = { null }
        var kCouponToShowFromGJMainActivity: () -> String? = { null }
    }

    private fun log(string: String) = Log.d("GJBaseApplication", "GJBaseApplication> $string")
}
