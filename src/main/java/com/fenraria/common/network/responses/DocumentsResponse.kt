package com.fenraria.common.network.responses

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getListOrEmpty

class DocumentsResponse(map: GJMap) : GJResponse(map) {

    /**
     * Each value is the first list entry only if it is a string, otherwise null.
     */
    val terms = getListOrEmpty(map, "terms").firstOrNull() as? String
    var policy = getListOrEmpty(map, "policy").firstOrNull() as? String
    var faq = getListOrEmpty(map, "faq").firstOrNull() as? String

}
