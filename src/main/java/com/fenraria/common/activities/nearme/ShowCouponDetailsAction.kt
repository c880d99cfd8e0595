package com.fenraria.common.activities.nearme

import com.fenraria.common.models.coupons.GJCoupon

/**
 * Suspending action that opens the coupon details layout for its coupon and discards the Boolean
 * result, so unlike PresentCouponAction it clears nothing.
 */
class ShowCouponDetailsAction (
    private val activity: GJNearMeActivity,
    private val coupon: GJCoupon
) {
    suspend operator fun invoke() {
        activity.couponDetailsLayoutWith(coupon)
    }
}
