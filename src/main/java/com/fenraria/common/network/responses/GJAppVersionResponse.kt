/*
 * Turns the recommended and required version strings into version models with
 * GJAppVersion.fromString.
 */
package com.fenraria.common.network.responses

import com.fenraria.common.models.GJAppVersion
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getString

class GJAppVersionResponse(map: GJMap) : GJResponse(map) {
    val recommended = GJAppVersion.fromString(map.getString("recommended"))
    val required = GJAppVersion.fromString(map.getString("required"))
}
