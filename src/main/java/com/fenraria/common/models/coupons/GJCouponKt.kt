/*
 * Helpers over coupon groups: summing discounts, collecting shop ids, keeping currently valid
 * coupons and marking selection state.
 */
package com.fenraria.common.models.coupons

import com.fenraria.common.models.common.GJMoneyAmount
import com.fenraria.common.models.common.sumMoneyAmountWithCurrency
import java.util.Date

suspend fun <T: GJCoupon> Collection<T>.totalDiscountValue(): GJMoneyAmount?{
    val allMoneyAmounts = map { it.discountValue }
    // The currency comes from the first coupon's discount, and an empty collection passes a null
    // currency.
    return allMoneyAmounts.sumMoneyAmountWithCurrency(
        currencyISO4217 = this.firstOrNull()?.discountValue?.currencyISO4217
    )
}

val <T: GJCoupon> Collection<T>.shopsIds: Collection<Int>
    get() = this
        .map { coupon -> coupon.shops }
        .flatten()
        .toSet()

val <T: GJCoupon> Collection<T>.filterThoseAreInValidityWindow: Collection<T>
    get()  {
        // One instant is shared by both filters. Coupons with a null start or expiry date are
        // dropped, and the comparisons are strict.
        val now = Date()
        return filter { it.startDate?.before(now) ?: false }
            .filter { it.expireDate?.after(now) ?: false }
    }

val <T: GJCoupon> Sequence<T>.filterThoseAreInValidityWindow: Sequence<T>
    get()  {
        // The instant is taken when the property is read, not when the lazy sequence is later
        // iterated.
        val now = Date()
        return filter { it.startDate?.before(now) ?: false }
            .filter { it.expireDate?.after(now) ?: false }
    }

fun<E: GJCoupon> Collection<E>.toSelectable(
    selectedCouponJoinedIds: Collection<GJCouponJoinedId>
): Collection<GJSelectableCoupon> = map {
    // A coupon counts as selected when its joined id matches one in the set by string value.
    it.toSelectable(
        isSelected = selectedCouponJoinedIds.contains(
            element = it.joinedId
        )
    )
}
