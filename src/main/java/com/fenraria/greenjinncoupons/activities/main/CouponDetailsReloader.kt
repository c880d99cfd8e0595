/*
 * Suspend callback that refreshes the coupon details inside the bottom sheet first, then the
 * bottom sheet itself.
 */
package com.fenraria.greenjinncoupons.activities.main

import kotlinx.coroutines.CoroutineScope

class CouponDetailsReloader(private val activity: GJMainActivity) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.bottomSheetLayout.couponDetailsLayout.reloadData()
        activity.bottomSheetLayout.reloadData()
    }
}
