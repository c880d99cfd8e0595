/*
 * Each document is the first element of its list (terms, policy or faq). A missing list or a
 * non-string first element gives null.
 */
package com.fenraria.common.network.responses

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getListOrEmpty

class DocumentsResponse(map: GJMap) : GJResponse(map) {

    val terms = map.getListOrEmpty("terms").firstOrNull() as? String
    var policy = map.getListOrEmpty("policy").firstOrNull() as? String
    var faq = map.getListOrEmpty("faq").firstOrNull() as? String

}
