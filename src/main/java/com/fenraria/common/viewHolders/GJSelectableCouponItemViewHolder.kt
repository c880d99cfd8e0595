/*
 * Binds one coupon row of a RecyclerView: a GJSelectableCoupon and a layout type are assigned,
 * then reloadData looks up the child views and fills them. The selection state drives the stroke
 * view, the bottom separator, the bottom container colour, the discount text colour and the info
 * icon together. User actions are forwarded through the three callback properties. The click
 * listeners read those properties only when clicked, so the callbacks can be set before or after
 * reloadData. Expired, redeemed or on-hold coupons get a grayed-out image.
 */
package com.fenraria.common.viewHolders

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import coil.request.ImageRequest

import com.fenraria.common.R
import com.fenraria.common.adapters.GJSelectableCouponAdapter
import com.fenraria.common.components.GJCouponExpireDateLayout
import com.fenraria.common.components.GJCouponLabelLayout
import com.fenraria.common.components.GJLayout
import com.fenraria.common.components.removeGrayOut
import com.fenraria.common.components.setGrayOut
import com.fenraria.common.components.setVisibleWhen
import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.models.coupons.GJCouponStatus
import com.fenraria.common.models.coupons.GJSelectableCoupon
import com.fenraria.common.network.GJNetwork
import com.fenraria.common.utils.GJColors
import com.fenraria.common.utils.setPreventingDoubleClickOnClickListener

class GJSelectableCouponItemViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

    // region Companion

    companion object {
        /**
         * Shared by all instances and reassignable, so any reader gets the current value rather
         * than a fixed layout.
         */
        @LayoutRes
        var layoutRes: Int = R.layout.layout_coupon_item
    }

    // endregion

    // region Data

    var coupon: GJSelectableCoupon? = null
    /**
     * Chooses the info icon, the aspect ratios of the info and coupon images and the number of
     * title lines. Assign it before reloadData, which reads it.
     */
    var selectableCouponAdapterType = GJSelectableCouponAdapter.Companion.Type.Grid

    // endregion

    // region Callbacks

    var onShareRequested: ((GJCoupon) -> Unit)? = null
    var onSelected: ((GJCoupon) -> Unit)? = null
    /**
     * Takes a nullable coupon because it is invoked with the holder's current coupon as is.
     */
    var onInfoRequested: ((GJCoupon?) -> Unit)? = null

    // endregion

    // region Reloading data

    fun reloadData() {
        // Does nothing while no coupon is assigned, leaving the views as previously bound. Child
        // views are looked up again on every call rather than cached.
        this.coupon?.let { coupon ->
            val couponImageView = this.itemView.findViewById<ImageView>(R.id.image_view_coupon)
            val titleTextView = this.itemView.findViewById<TextView>(R.id.text_view_title)
            val subtitleTextView = this.itemView.findViewById<TextView>(R.id.text_view_subtitle)
            val discountValueTextView = this.itemView.findViewById<TextView>(R.id.text_view_coupon_discount)
            val infoImageView = this.itemView.findViewById<ImageView>(R.id.coupon_info)
            val clickableArea = this.itemView.findViewById<View>(R.id.view_bottom_end_clickable_area)
            val shareClickableArea = this.itemView.findViewById<View>(R.id.view_top_end_clickable_area)
            val frameSeparator = this.itemView.findViewById<View>(R.id.coupon_frame_bottom_separator)
            val couponInfoContainerView = this.itemView.findViewById<View>(R.id.view_bottom_container)
            val shareView = this.itemView.findViewById<View>(R.id.card_view_selection_stroke)
            val gjLayoutContainer = this.itemView.findViewById<GJLayout>(R.id.gj_layout_container)

            val expireDateLayout = this.itemView.findViewById<GJCouponExpireDateLayout>(R.id.gj_layout_coupon_expire_date)
            expireDateLayout.coupon = coupon
            expireDateLayout.reloadData()

            val topRightCouponLayout = this.itemView.findViewById<GJCouponLabelLayout>(R.id.gj_layout_coupon_top_right_label)
            topRightCouponLayout.coupon = coupon
            // Shares requested from the label layout reach the same callback as the top end area,
            // but without that area's isSharable check.
            topRightCouponLayout.onShareCouponRequested = {
                this.onShareRequested?.invoke(it)
            }
            topRightCouponLayout.reloadData()

            val topLeftCouponLayout = this.itemView.findViewById<GJCouponLabelLayout>(R.id.gj_layout_coupon_top_left_label)
            topLeftCouponLayout.style = GJCouponLabelLayout.GJCouponLabelLayoutStyle.EXPIRATION
            topLeftCouponLayout.coupon = coupon
            topLeftCouponLayout.reloadData()

            shareView.isVisible = coupon.isSelected

            this.itemView.setOnClickListener {
                // Reads the holder's coupon at click time, so a recycled holder reports the coupon
                // it currently shows rather than the one bound when the listener was set.
                val coupon = this.coupon?: return@setOnClickListener

                this.onSelected?.invoke(coupon)
            }

            shareClickableArea.setPreventingDoubleClickOnClickListener {
                // A tap on a non-sharable coupon is ignored.
                val sharableCoupon = (this.coupon?.let { coupon -> if (coupon.isSharable) coupon else null })?: return@setPreventingDoubleClickOnClickListener

                this.onShareRequested?.invoke(sharableCoupon)
            }

            clickableArea.setPreventingDoubleClickOnClickListener {
                this.onInfoRequested?.invoke(this.coupon)
            }

            infoImageView.setImageResource(this.selectableCouponAdapterType.infoImageRes(this.coupon?.isSelected?: false))
            infoImageView.setVisibleWhen { this.coupon?.statusEnumMember == GJCouponStatus.Available }

            val couponInfoImageViewLayoutParams = infoImageView.layoutParams
            (couponInfoImageViewLayoutParams as? ConstraintLayout.LayoutParams)?.let { layoutParams ->
                layoutParams.dimensionRatio = this.selectableCouponAdapterType.infoImageViewRatio
                // The params are assigned back so the view picks up the new ratio, since setting
                // layoutParams requests a new layout.
                infoImageView.layoutParams = layoutParams
            }

            // isInvisible keeps the separator's space when hidden, so a selected row keeps the
            // height of an unselected one.
            frameSeparator.isInvisible = this.coupon?.isSelected == true

            couponInfoContainerView.setBackgroundColor(
                GJColors.getOrRandom(
                    if (this.coupon?.isSelected == true) {
                        R.color.default_green
                    } else {
                        R.color.default_lighter_background
                    }
                )
            )

            (couponImageView.layoutParams as? ConstraintLayout.LayoutParams)?.let { layoutParams ->
                layoutParams.dimensionRatio = this.selectableCouponAdapterType.couponImageView
                couponImageView.layoutParams = layoutParams
            }

            // The request is only enqueued, so the image appears after reloadData has returned.
            GJNetwork
                .defaultImageLoader
                .enqueue(
                    ImageRequest
                        .Builder(couponImageView.context)
                        .data(coupon.imageUrl)
                        .target(couponImageView)
                        .build()
                )
            titleTextView.text = coupon.name
            titleTextView.minLines = this.selectableCouponAdapterType.titleTextViewLines
            // Equal min and max lines fix the title's height for the layout type, whatever the
            // length of the name.
            titleTextView.maxLines = this.selectableCouponAdapterType.titleTextViewLines
            subtitleTextView.text = coupon.subtitle
            discountValueTextView.text = coupon.discountValue.negation.displayableString
            discountValueTextView.setTextColor(
                GJColors.getOrRandom(
                    if (this.coupon?.isSelected == true) {
                        R.color.white
                    } else {
                        R.color.default_blue
                    }
                )
            )

            // The gray-out is removed explicitly in the other case because a recycled holder may
            // still carry it from an earlier coupon.
            if (coupon.isExpired || coupon.isRedeemed() || coupon.isOnHold()) {
                couponImageView.setGrayOut()
            } else {
                couponImageView.removeGrayOut()
            }
        }
    }

    // endregion

}
