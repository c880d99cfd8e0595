/*
 * Selector that ignores its string pair and always returns the joined id of the coupon it was
 * built with.
 */
package com.fenraria.greenjinncoupons.activities.main

import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.models.coupons.GJCouponJoinedId

class CouponJoinedIdSelector(private val coupon: GJCoupon) : (Pair<String, String>) -> GJCouponJoinedId? {

    override fun invoke(it: Pair<String, String>) = coupon.joinedId
}
