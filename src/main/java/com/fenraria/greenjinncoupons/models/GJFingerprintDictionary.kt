/*
 * Holds device details collected for a fingerprint and turns them into a GJMap under fixed
 * snake_case keys. The map also always gets a platform entry, which does not come from the
 * constructor.
 */
package com.fenraria.greenjinncoupons.models

import com.fenraria.common.models.common.maps.GJMap

class GJFingerprintDictionary(private val ip: String?,
                              private val screenWidth: Float?,
                              private val screenHeight: Float?,
                              private val version: String?,
                              private val timezone: String?,
                              private val screenDensity: Float?) {
    /**
     * A new map is built on every read, so later reads give fresh copies. The platform key always
     * gets the literal "Android", whatever the device values are.
     */
    val toMap: GJMap
        get() = GJMap()
            .add(kIp, ip)
            .add(kScreenWidth, screenWidth)
            .add(kScreenHeight, screenHeight)
            .add(kVersion, version)
            .add(kTimezone, timezone)
            .add(kScreenDensity, screenDensity)
            .add(kPlatform, "Android")


    companion object {
        const val kIp: String = "ip"
        const val kScreenWidth: String = "screen_width"
        const val kScreenHeight: String = "screen_height"
        const val kVersion: String = "version"
        const val kTimezone: String = "timezone"
        const val kScreenDensity: String = "screen_density"
        const val kPlatform: String = "platform"
    }
}
