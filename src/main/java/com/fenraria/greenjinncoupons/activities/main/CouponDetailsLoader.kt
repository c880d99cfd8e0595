/*
 * Suspend callback that looks up one coupon by its joined id and, if one is found, has the main
 * activity lay out its details.
 */
package com.fenraria.greenjinncoupons.activities.main

import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.models.coupons.GJCouponJoinedId
import com.fenraria.common.models.coupons.allWithJoinedIdIn

import java.util.Collections

import kotlinx.coroutines.CoroutineScope

class CouponDetailsLoader(private val joinedId: GJCouponJoinedId, private val activity: GJMainActivity, private val expanded: Boolean) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Queries with a one-element set and keeps only the first match; when nothing matches, no
        // layout call is made.
        GJCoupon.allWithJoinedIdIn(Collections.singleton(joinedId)).firstOrNull()?.let {
            activity.couponDetailsLayoutWith(it, expanded)
        }
    }
}
