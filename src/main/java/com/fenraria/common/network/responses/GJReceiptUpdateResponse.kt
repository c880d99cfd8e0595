/*
 * Reads the nested "preauthorized_urls" object as a string-to-string map. Its error map is built
 * from the meta that the base constructor has already parsed.
 */
package com.fenraria.common.network.responses

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getMapOrEmpty
import com.fenraria.common.models.common.maps.getToStringsMapOrEmpty

class GJReceiptUpdateResponse(map: GJMap) : GJResponse(map) {
    /**
     * Uses meta, which is safe here because the superclass constructor runs before this
     * initializer.
     */
    private val errorMap = GJMap.withKeyValue("code", meta.error?.codeIntOrNull).add("message", meta.error?.message)

    /**
     * Empty when the key is absent. Values go through getToStringsMapOrEmpty, so callers always
     * get strings.
     */
    val preauthorizedUrls: Map<String, String> = map.getMapOrEmpty(kPreauthorizedUrls).getToStringsMapOrEmpty()

    companion object {
        const val kPreauthorizedUrls = "preauthorized_urls"
    }
}
