/*
 * Reads the user's coupon preferences from the first element of the tags list, marking each one as
 * selected.
 */
package com.fenraria.common.network.responses

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getListOrEmpty
import com.fenraria.common.models.couponPreferences.GJSelectableCouponPreference

public class GJUserCouponPreferencesResponse(map: GJMap) : GJResponse(map) {
    /**
     * The tags list is expected to hold a collection as its first element. Anything else, or a
     * missing list, yields an empty set.
     */
    public val couponsPreferences: Collection<GJSelectableCouponPreference> = map.getListOrEmpty(
        kTags)
        .firstOrNull()
        .let { it as? Collection<*> }
        ?.mapNotNull { it as? Map<*, *> }
        ?.map { GJMap(it) }
        ?.map { it.add("selected", true) }
        ?.map { GJSelectableCouponPreference(it) }
        ?: setOf()

    public companion object {
        private const val kTags = "tags"
    }
}
