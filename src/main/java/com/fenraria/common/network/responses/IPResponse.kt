/*
 * Exposes the address string found under the ip key of a response.
 */
package com.fenraria.common.network.responses

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getString

public class IPResponse(map: GJMap) : GJResponse(map) {
    public val ip: String = map.getString("ip")
}
