/*
 * Builds the app's standard request headers once from the device build data and the app version.
 * prepareWith must run before userAgent is read, because it is lateinit, and before map holds any
 * headers.
 */
package com.fenraria.common.network.extensions

import android.content.Context
import android.os.Build
import android.text.TextUtils
import com.google.android.gms.common.wrappers.InstantApps
import com.fenraria.common.models.GJAppVersion
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.utils.interfaces.GJPreparable

object GJNetworkHeaders : GJPreparable {
    lateinit var userAgent: String
    var map: GJMap = GJMap()
        private set

    override fun prepareWith(context: Context) {
        val version = GJAppVersion.current(context) ?: GJAppVersion.reallyOldVersion

        // A model that already starts with the manufacturer is used alone, so maker "M" with model
        // "M X1" gives "M X1", not "M M X1".
        val deviceDescription = if (TextUtils.isEmpty(Build.MANUFACTURER) || TextUtils.isEmpty(Build.MODEL))
            "Android"
        else
            if (Build.MODEL.startsWith(Build.MANUFACTURER))
                Build.MODEL
            else
                "${Build.MANUFACTURER} ${Build.MODEL}"

        // This gives a value shaped like Android[release][app version][device description].
        userAgent = "Android[${Build.VERSION.RELEASE}][${version.stringValue}][$deviceDescription]"

        map = GJMap.withKeyValue("User-Agent", userAgent)
            .add("Platform", "Android")
            .add("Model",    deviceDescription)
            .add("Version",  version.stringValue)
            .add("Build",    GJAppVersion.currentVersionCode(context).toString())

        // Ephemeral
        if (InstantApps.isInstantApp(context)) {
            map.add("is_app_clip_or_instant_app", "1")
        }
    }
}
