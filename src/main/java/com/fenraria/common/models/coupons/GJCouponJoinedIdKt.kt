/*
 * Adds string parsing, the positive-integer validity rules and async coupon lookup to joined ids.
 */
package com.fenraria.common.models.coupons

val String.toCouponJoinedIdOrNull: GJCouponJoinedId?
    get() = GJCouponJoinedId.from(this)

fun Int.isAValidCouponId() =
    this > 0

fun Int.isAValidCampaignId() =
    this > 0

suspend fun GJCouponJoinedId.getCoupon(): GJCoupon? = GJCoupon.suspendableCouponFor(couponJoinedId = this)
