/*
 * Sends app open and close analytics events from lifecycle callbacks and keeps a three-state
 * status that reports every change to an optional listener. ON_CREATE marks the app Foreground,
 * sets up user tracking and sends an open event "From killed". ON_STOP marks it Background and
 * sends "Close app". ON_START sends "From background" only when the status is not already
 * Foreground.
 */
package com.fenraria.common

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.tracking.GJEventsManager
import com.fenraria.common.tracking.GJUserEventsTracker
import com.fenraria.greenjinncoupons.core.tracking.GJFacebookEventsTracker
import kotlin.properties.Delegates

class GJProcessLifecycleObserver : LifecycleObserver {
    enum class AppStatus {
        Foreground,
        Background,
        Killed
    }

    /**
     * Called with (old, new) on every assignment to currentAppStatus, even when the value does not
     * change, so the first ON_CREATE reports Killed to Foreground.
     */
    var onAppStatusChanged: ((AppStatus, AppStatus) -> Unit)? = null

    private var currentAppStatus: AppStatus by Delegates.observable(AppStatus.Killed) { _, oldValue, newValue ->
        onAppStatusChanged?.invoke(oldValue, newValue)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        // onCreate and onStart set Foreground, and onStop sets Background. So the first start after
        // creation is skipped here, and every later start fires "From background".
        if (currentAppStatus == AppStatus.Foreground) return

        GJEventsManager.track("Open app", GJMap.withKeyValue("Method", "From background"))
        GJFacebookEventsTracker.trackEvent("Open app", "Method", "From background")
        log("Firing Open app event From background")
        currentAppStatus = AppStatus.Foreground
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        currentAppStatus = AppStatus.Foreground
        // User tracking is set up before the first open event is sent.
        GJUserEventsTracker.setUp(GJMap.withKeyValue("Method", "From killed"))
        GJEventsManager.track("Open app", GJMap.withKeyValue("Method", "From killed"))
        GJFacebookEventsTracker.trackEvent("Open app", "Method", "From killed")
        log("Firing Open app event From killed")

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        // Switching to Background here is what lets the next onStart pass its guard and send a
        // background open event.
        currentAppStatus = AppStatus.Background
        GJEventsManager.track("Close app", GJMap.withKeyValue("Method", "Quit"))
        log("Firing Close app event Quit")
    }

    private fun log(string: String) {
        Log.d("GJBaseApplication", "GJBaseApplication> $string")
    }
}
