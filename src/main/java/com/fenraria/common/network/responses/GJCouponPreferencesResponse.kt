/*
 * Reads coupon preferences from the first element of the tags list, which must itself be a list.
 * Each map in it is tagged with its position among the map entries as index and then turned into a
 * preference. A missing or non-list element gives an empty set.
 */
package com.fenraria.common.network.responses

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getListOrEmpty
import com.fenraria.common.models.couponPreferences.GJCouponPreference

class GJCouponPreferencesResponse(map: GJMap) : GJResponse(map) {

    val couponsPreferences: Collection<GJCouponPreference> = map.getListOrEmpty(kTags).firstOrNull().let { it as? List<*> }?.filterIsInstance<Map<String, Any?>>()?.mapIndexed { index, map -> GJMap(map).add("index",index ) }?.map { GJCouponPreference(it) } ?: emptySet()

    companion object {
        private const val kTags = "tags"
    }
}
