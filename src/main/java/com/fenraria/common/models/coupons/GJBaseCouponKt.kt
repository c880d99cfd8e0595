/*
 * Sorts media items by ascending priority, keeping ties in order.
 */
@file:JvmName("GJBaseCouponKt")

package com.fenraria.common.models.coupons

val Collection<GJCouponMediaContentItem>.sortedByPriority: List<GJCouponMediaContentItem>
    get() = sortedBy { it.priority }
