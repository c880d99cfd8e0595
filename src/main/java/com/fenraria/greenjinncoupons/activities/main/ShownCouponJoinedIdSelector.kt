/*
 * Selector that ignores its string pair and returns the stored coupon's joined id, or null when no
 * coupon was given.
 */
package com.fenraria.greenjinncoupons.activities.main

import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.models.coupons.GJCouponJoinedId

class ShownCouponJoinedIdSelector(private val coupon: GJCoupon?) : (Pair<String, String>) -> GJCouponJoinedId? {

    override fun invoke(it: Pair<String, String>) = coupon?.joinedId
}
