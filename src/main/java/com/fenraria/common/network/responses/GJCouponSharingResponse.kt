/*
 * Exposes coupon sharing content built from the whole response map, not from a nested key.
 */
package com.fenraria.common.network.responses

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.sharingContent.GJSharingCouponContent

class GJCouponSharingResponse(map: GJMap) : GJResponse(map) {
    var isMaxUsageDetected: Boolean = false
        private set

    /**
     * Null unless the built content reports itself valid.
     */
    val sharableContent: GJSharingCouponContent? = GJSharingCouponContent(map).takeIf{ it.isValid }?.takeUnless{ isMaxUsageDetected }
}
