/*
 * Acts as a predicate that keeps a store only when its id is in the coupon's customStores.
 */
package com.fenraria.common.components

import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.models.stores.GJStore

internal class CouponStoreFilter(
    private val coupon: GJCoupon
) : (GJStore) -> Boolean {

    override fun invoke(store: GJStore): Boolean = coupon.customStores.contains(store.id)

}
