/*
 * Turns a collection of selectable coupons into the flat row list used by
 * GJSelectableCouponAdapter. Each coupon is given a section, and the coupons are sorted by
 * priority and then grouped by section in section order. Each group is preceded by its section's
 * title model.
 */
@file:JvmName("GJSelectableCouponAdapterKt")

package com.fenraria.common.adapters

import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.models.coupons.GJCouponStatus
import com.fenraria.common.models.coupons.GJSelectableCoupon
import com.fenraria.common.viewHolders.SectionTitleViewHolder

/**
 * The first matching rule wins. Sharable coupons go to Sharable whatever their status, while
 * shared and top-pick coupons qualify only while Available. For example, a Redeemed top pick lands
 * in Redeem, and an OnHold shared coupon lands in OnHold.
 */
private val GJCoupon.sectionHeader: SectionHeader
    get() {
        val statusEnumMember = statusEnumMember
        return when {
            isSharable ->
                SectionHeader.Sharable
            isShared && statusEnumMember == GJCouponStatus.Available ->
                SectionHeader.Shared
            isTopPick && statusEnumMember == GJCouponStatus.Available ->
                SectionHeader.TopPick
            statusEnumMember == GJCouponStatus.Redeemed ->
                SectionHeader.Redeem
            statusEnumMember == GJCouponStatus.OnHold ->
                SectionHeader.OnHold
            else ->
                SectionHeader.Available
        }
    }

internal val Collection<GJSelectableCoupon>.toSortedModelList: List<Any>
    get() {
        // groupBy keeps the sorted order inside each section, and toSortedMap then orders the
        // sections themselves.
        val groupedCoupons = this.sortedWith(GJCoupon.higherPriorityLowerIndexComparator)
            .groupBy { it.sectionHeader }
            .toSortedMap(SectionHeader.comparator)

        // An empty collection yields an empty list.
        val modelsList: MutableList<Any> = mutableListOf<Any>()

        for (couponsInSection in groupedCoupons.entries) {
            modelsList.plusAssign(couponsInSection.key.model)
            modelsList.addAll(couponsInSection.value)
        }

        // A leading generic coupons header is not shown
        return if (modelsList.firstOrNull() == SectionTitleViewHolder.Companion.Model.Coupons) {
            val modelsListWithoutHeader: MutableList<Any> = modelsList.toMutableList()
            modelsListWithoutHeader.removeAt(0)
            modelsListWithoutHeader
        } else {
            modelsList
        }
    }
