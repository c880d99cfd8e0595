/*
 * Wraps a coupon map with a selection flag read from is_selected, an expiry check against the
 * current time and status tests on the inherited status value; equality adds the flag to the
 * parent's comparison.
 */
package com.fenraria.common.models.coupons

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getBool
import com.fenraria.common.utils.GJLogger
import java.util.Date

class GJSelectableCoupon(map: GJMap): GJCoupon(map) {

    companion object {
        const val kIsSelected = "is_selected"
    }

    val isSelected: Boolean = map.getBool(kIsSelected)

    /**
     * Computed once at construction by comparing the current clock to expireDate; a missing
     * expireDate is logged as an error and counted as not expired.
     */
    val isExpired: Boolean = expireDate?.let { Date().after(it) } ?: run {
        GJLogger.errorInOperationOn(
            GJCoupon::class.java,
            GJSelectableCoupon::class.java,
            "${this} has NULL as expireDate property"
        )
        false
    }

    fun isAvailable(): Boolean = statusEnumMember == GJCouponStatus.Available

    fun isOnHold(): Boolean = statusEnumMember == GJCouponStatus.OnHold

    fun isRedeemed(): Boolean = statusEnumMember == GJCouponStatus.Redeemed

    override fun equals(other: Any?): Boolean {
        if (!super.equals(other)) return false
        return ((other as? GJSelectableCoupon)?.let {
            isSelected == it.isSelected
        } ?: false)
    }

    override fun hashCode(): Int = isSelected.hashCode()
}
