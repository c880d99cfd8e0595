/*
 * Suspending action that opens the coupon details layout for one coupon and clears the activity's
 * pending couponsToPresent.
 */
package com.fenraria.common.activities.nearme

import com.fenraria.common.models.coupons.GJCoupon

class PresentCouponAction (
    private val activity: GJNearMeActivity,
    private val couponToPresent: GJCoupon
) {
    suspend operator fun invoke() {
        // couponsToPresent is cleared only when couponDetailsLayoutWith returns true; on false it
        // stays set.
        if (activity.couponDetailsLayoutWith(couponToPresent))
            activity.couponsToPresent = null
    }
}
