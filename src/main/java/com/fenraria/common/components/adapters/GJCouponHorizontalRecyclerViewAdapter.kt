/*
 * Feeds a RecyclerView with horizontal coupon cells. The host sets the public fields, and each
 * bind copies the coupon at that position, the display flags and tap callbacks into the holder,
 * then asks it to redraw. Assigning coupons or flags does not refresh the list by itself.
 */
package com.fenraria.common.components.adapters

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.fenraria.common.components.viewHolders.GJCouponHorizontalViewHolder
import com.fenraria.common.models.common.GJMoneyAmount
import com.fenraria.common.models.coupons.GJCoupon

class GJCouponHorizontalRecyclerViewAdapter : RecyclerView.Adapter<GJCouponHorizontalViewHolder>() {

    var coupons: List<GJCoupon> = listOf()
    var onCouponDeselectionRequested: ((GJCoupon) -> Unit)? = null
    var onTapOnCoupon: ((GJCoupon) -> Unit)? = null
    var showTrash: Boolean = false
    var showCouponStatus: Boolean = false
    var isItemViewsRadiusEnabled: Boolean = true

    /**
     * Sums over a copy made with toList, so the sum covers the coupons present when the call
     * starts.
     */
    suspend fun getCouponsDiscountValue(): GJMoneyAmount {
        return GJCoupon.totalDiscountValueFrom(coupons.toList())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GJCouponHorizontalViewHolder {
        LayoutInflater.from(parent.context)
            .inflate(GJCouponHorizontalViewHolder.layoutRes, parent, false)
            .let { return GJCouponHorizontalViewHolder(it) }
    }

    override fun onBindViewHolder(holder: GJCouponHorizontalViewHolder, position: Int) {
        holder.coupon = coupons[position]
        holder.showTrash = showTrash
        holder.showCouponStatus = showCouponStatus
        holder.isItemViewsRadiusEnabled = isItemViewsRadiusEnabled
        // These lambdas read the adapter's callback fields when they fire, so replacing or
        // clearing a callback also affects cells already bound; a null callback makes the tap do
        // nothing.
        holder.onCouponDeselectionRequested = { onCouponDeselectionRequested?.invoke(it) }
        holder.onTapOnCoupon = { onTapOnCoupon?.invoke(it) }
        // Called last so the holder redraws only after all its fields hold this position's values.
        holder.reloadData()
    }

    override fun getItemCount(): Int {
        return coupons.size
    }

}
