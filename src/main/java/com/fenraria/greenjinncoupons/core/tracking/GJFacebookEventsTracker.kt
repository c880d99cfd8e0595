/*
 * Sends app events to the Facebook SDK and also writes each one to Logcat. Events reach the SDK
 * only after prepareAsync has created the logger. Until then, trackEvent calls are logged locally
 * only.
 */
package com.fenraria.greenjinncoupons.core.tracking

import android.content.Context
import android.util.Log
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.fenraria.common.models.common.maps.GJMap
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

object GJFacebookEventsTracker {
    private var appEventsLogger: AppEventsLogger? = null

    fun prepareAsync(context: Context, onDone: (() -> Unit)?) {
        // The setup runs on the main thread in a new MainScope, and onDone fires only after the
        // logger is assigned.
        MainScope().launch {
            FacebookSdk.setClientToken(context.getString(com.fenraria.common.R.string.facebook_app_id))
            FacebookSdk.sdkInitialize(context)
            appEventsLogger = AppEventsLogger.newLogger(context)
            onDone?.invoke()
        }
    }

    fun trackEvent(event: String) {
        log("$event")
        appEventsLogger?.logEvent(event)
    }

    fun trackEvent(event: String, paramKey: String, paramValue: String) {
        log("'${event}' '${paramKey}' '${paramValue}'")
        // The single parameter is wrapped into a one-entry Bundle for the SDK.
        appEventsLogger?.logEvent(event, GJMap.withKeyValue(paramKey, paramValue).asBundle)
    }

    private fun log(
        message: String
    ) {
        Log.d(
            "GJFacebookEventsTracker",
            "GJFacebookEventsTracker> $message"
        )
    }
}
