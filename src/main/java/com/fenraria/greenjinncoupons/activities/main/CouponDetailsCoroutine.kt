/*
 * Wraps one coupon so that a suspending call shows its details through the activity's
 * couponDetailsLayoutWith.
 */
package com.fenraria.greenjinncoupons.activities.main

import com.fenraria.common.models.coupons.GJCoupon

internal class CouponDetailsCoroutine(
    private val activity: GJMainActivity,
    private val coupon: GJCoupon
) {
    suspend fun show() {
        activity.couponDetailsLayoutWith(coupon)
    }
}
