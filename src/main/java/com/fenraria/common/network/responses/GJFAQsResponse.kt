/*
 * Turns each map in the "faqs" list into an FAQ item. Non-map entries are skipped, and a missing
 * list gives an empty list.
 */
package com.fenraria.common.network.responses

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getListOrEmpty
import com.fenraria.common.models.faq.GJFAQContent

class GJFAQsResponse(map: GJMap) : GJResponse(map) {
    val faqs: List<GJFAQContent> = map.getListOrEmpty("faqs").filterIsInstance<Map<*, *>>().map { GJFAQContent(GJMap(it)) }
}
