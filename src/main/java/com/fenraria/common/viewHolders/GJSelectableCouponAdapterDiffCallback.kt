/*
 * Tells DiffUtil how two snapshots of a list mixing GJCoupon items and section title models
 * differ. The selected shop of both snapshots is passed in with the lists. When its id changed, no
 * item is matched, so every row is redrawn as new. Otherwise coupons are matched by joinedId and
 * compared field by field, while section titles match only when both positions hold the same
 * instance.
 */
package com.fenraria.common.viewHolders

import androidx.recyclerview.widget.DiffUtil

import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.models.coupons.GJSelectableCoupon
import com.fenraria.common.models.persistence.doAND
import com.fenraria.common.models.shops.GJShop

class GJSelectableCouponAdapterDiffCallback(
        private val oldModels: List<Any>,
        private val models: List<Any>,
        private val oldSelectedShop: GJShop?,
        private val newSelectedShop: GJShop?
    ): DiffUtil.Callback() {

    override fun getOldListSize(): Int {
        return this.oldModels.count()
    }

    override fun getNewListSize(): Int {
        return this.models.count()
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Two null shops, or two shops with equal ids, count as the same shop.
        return (this.oldSelectedShop?.id == this.newSelectedShop?.id).let { sameShop ->
            if (sameShop) {
                val sameObject = (this.oldModels[oldItemPosition] as? GJCoupon)?.let {
                    it.joinedId == (this.models[newItemPosition] as? GJCoupon)?.joinedId
                }?: run {
                    // Section titles are compared by identity
                    (this.oldModels[oldItemPosition] as? SectionTitleViewHolder.Companion.Model)?.let {
                        it === (this.models[newItemPosition] as? SectionTitleViewHolder.Companion.Model)
                    }
                }
                // Null here means the old item is neither a coupon nor a section title, which is
                // reported as a different item.
                sameObject?: false
            } else false
        }
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // All six field comparisons are built before doAND combines them. isSelected counts as
        // equal when neither side is a GJSelectableCoupon. A coupon paired with a non-coupon falls
        // through to the section title check, which yields false.
        return (this.oldModels[oldItemPosition] as? GJCoupon)?.let { coupon ->
            (this.models[newItemPosition] as? GJCoupon)?.let { coupon2 ->
                listOf(
                    coupon.couponId == coupon2.couponId,
                    coupon.statusEnumMember == coupon2.statusEnumMember,
                    coupon.requiresUnlock == coupon2.requiresUnlock,
                    coupon.discountValue == coupon2.discountValue,
                    coupon.discountDescription == coupon2.discountDescription,
                    (coupon as? GJSelectableCoupon)?.isSelected == (coupon2 as? GJSelectableCoupon)?.isSelected
                ).doAND()
            }
        }?: run {
            (this.oldModels[oldItemPosition] as? SectionTitleViewHolder.Companion.Model)?.let {
                (it === (this.models[newItemPosition] as? SectionTitleViewHolder.Companion.Model))
            }?: false
        }
    }

}
