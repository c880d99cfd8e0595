/*
 * Reads the "url" string from the response map once, when the response is built.
 */
package com.fenraria.greenjinncoupons.network.responses

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getString
import com.fenraria.common.network.responses.GJResponse

class SharedLinkResponse(map: GJMap) : GJResponse(map) {
    val url: String = map.getString("url")
}
