/*
 * Takes the codes list, keeps only the entries that are themselves lists, and exposes the string
 * items of the last such list.
 */
package com.fenraria.common.network.responses

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getListOrEmpty

class CodesResponse(map: GJMap) : GJResponse(map) {

    val firstCodes = map.getListOrEmpty("codes").filterIsInstance<List<*>>().lastOrNull()?.mapNotNull { it as? String }
}
