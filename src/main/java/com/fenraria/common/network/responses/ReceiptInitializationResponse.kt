/*
 * Reads a receipt-initialization reply into a receipt, a map of preauthorized URLs and a list of
 * blocking entries. All three are set once, in the init block, from the map given to the base
 * response.
 */
package com.fenraria.common.network.responses

import com.fenraria.common.models.Meta
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getListOrEmpty
import com.fenraria.common.models.common.maps.getMapOrEmpty
import com.fenraria.common.models.common.maps.getToStringsMapOrEmpty
import com.fenraria.common.models.receipts.GJBaseReceipt

class ReceiptInitializationResponse(map: GJMap) : GJResponse(map) {
    val receipt: GJBaseReceipt
    val preauthorizedUrls: Map<String, String>
    val blockedBy: List<GJMap>

    init {
        // Copies the error code and message from the base response's meta into a nested map. With
        // no error, both values are null.
        val errorMap = GJMap.withKeyValue("code", meta.error?.codeIntOrNull).add("message", meta.error?.message)
        // Only the first receipts entry is used, with the error map attached under "error". A
        // missing list or a non-map entry passes null to GJMap.
        receipt = GJBaseReceipt(GJMap(map.getListOrEmpty("receipts").firstOrNull() as? Map<*,*>).add("error", errorMap))
        preauthorizedUrls = map.getMapOrEmpty(kPreauthorizedUrls).getToStringsMapOrEmpty()
        // Entries that are not maps are dropped.
        blockedBy = map.getListOrEmpty(kBlockedBy).filterIsInstance<Map<*, *>>().map { GJMap(it) }
    }

    companion object {
        const val kPreauthorizedUrls = "preauthorized_urls"
        const val kBlockedBy = "blocked_by"
    }
}
