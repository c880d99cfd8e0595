/*
 * Saves the stats model to shared preferences as a JSON string under `key`, and loads it back; if
 * nothing is stored yet, `read` parses the empty model's JSON.
 */
package com.fenraria.common.network.interceptors

import com.fenraria.common.models.common.maps.GJMap

fun GJTrafficMonitorStats.write() {
    GJTrafficMonitorStats.sharedPreferences.edit().putString(GJTrafficMonitorStats.key, toMap.json).apply()
}

fun GJTrafficMonitorStats.Companion.read(): GJTrafficMonitorStats {
    val mapJsonString = sharedPreferences.getString(key, this.empty.toMap.json)
    val map = GJMap(mapJsonString)
    return GJTrafficMonitorStats(map)
}
