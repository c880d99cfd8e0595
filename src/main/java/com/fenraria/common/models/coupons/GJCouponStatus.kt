/*
 * Lists coupon statuses, each pairing a wire string, an integer code and a display label.
 */
package com.fenraria.common.models.coupons

enum class GJCouponStatus(
    val rawValue: String,
    val intValue: Int,
    val displayableName: String,
) {
    OnHold(
        rawValue =      "ON_HOLD",
        intValue =      1,
        displayableName = "IN REVIEW",
    ),
    Redeemed(
        rawValue =      "REDEEMED",
        intValue =      2,
        displayableName = "REDEEMED",
    ),
    Rejected(
        rawValue =      "REJECTED",
        intValue =      3,
        displayableName = "",
    ),
    /**
     * The intValue codes do not follow declaration order: Available is 0 but declared last, so its
     * ordinal is 3.
     */
    Available(
        rawValue =      "AVAILABLE",
        intValue =      0,
        displayableName = "AVAILABLE",
    )
    ;

    companion object {
        fun from(statusName: String?): GJCouponStatus? {
            // Matching on rawValue is exact and case-sensitive, and a null or unknown name returns
            // null.
            return values().firstOrNull { it.rawValue == statusName }
        }
    }
}
