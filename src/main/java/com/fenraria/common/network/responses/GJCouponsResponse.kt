/*
 * Builds coupons from a "coupons" list whose first element is itself expected to be the list of
 * coupon objects.
 */
package com.fenraria.common.network.responses

import com.fenraria.common.models.common.asMoneyValueInt
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getInt
import com.fenraria.common.models.common.maps.getListOrEmpty
import com.fenraria.common.models.coupons.GJCoupon
import java.math.BigDecimal

class GJCouponsResponse(map: GJMap) : GJResponse(map) {
    /**
     * Only the first element is read. If it is missing or not iterable, the result is an empty
     * list. Inside it, non-map entries are dropped, and each map gets its "discount_value"
     * converted through asMoneyValueInt before GJCoupon reads it.
     */
    val coupons: Collection<GJCoupon> = map.getListOrEmpty("coupons").firstOrNull().run {
        (this as? Iterable<*>)?.filterIsInstance<Map<*, *>>()?.map{ GJMap(it) }?.map { it.add("discount_value", BigDecimal.valueOf(it.getInt("discount_value").toLong()).asMoneyValueInt) }?.map{ GJCoupon(it) }
    } ?: emptyList()
}
