/*
 * Reads an optional coupon from the nested "coupon" object and passes its integer "discount_value"
 * through asMoneyValueInt before GJCoupon is built.
 */
package com.fenraria.common.network.responses

import com.fenraria.common.models.common.asMoneyValueInt
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getInt
import com.fenraria.common.models.common.maps.getMapOrEmpty
import com.fenraria.common.models.coupons.GJCoupon
import java.math.BigDecimal

class GJCouponResponse(map: GJMap) : GJResponse(map) {
    /**
     * Null when "coupon" is missing or empty. Otherwise a new GJMap wraps it, and its
     * "discount_value" is replaced by the converted BigDecimal so GJCoupon reads the converted
     * amount.
     */
    val coupon: GJCoupon? = map.getMapOrEmpty("coupon").takeIf{ it.isNotEmpty() }?.let {
        GJMap(it)
            .apply { add("discount_value", BigDecimal(getInt("discount_value")).asMoneyValueInt) }
            .run{ GJCoupon(this) }
    }
}
