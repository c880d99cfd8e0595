/*
 * Function object that returns true when the captured coupon's map description is empty.
 */
package com.fenraria.common.components

import com.fenraria.common.models.coupons.GJCoupon

private class GJStoresMapLayoutReloadData2(private val coupon: GJCoupon): () -> Boolean {
    override fun invoke(): Boolean {
        return coupon.mapDescription.isEmpty()
    }
}
