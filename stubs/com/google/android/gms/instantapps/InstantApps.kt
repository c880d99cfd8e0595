// Stands in for play-services-instantapps' InstantApps (not served here). The install prompt is a service of the
// Play Store, which this host lacks: nothing is shown or installed, and the call answers false (no prompt shown).
package com.google.android.gms.instantapps

import android.app.Activity
import android.content.Intent

object InstantApps {

    /** What the last prompt asked the store to open once the app is installed. */
    var lastPostInstallIntent: Intent? = null
        private set

    @JvmStatic
    fun showInstallPrompt(activity: Activity, postInstallIntent: Intent?, requestCode: Int, referrer: String?): Boolean {
        lastPostInstallIntent = postInstallIntent
        return false
    }
}
