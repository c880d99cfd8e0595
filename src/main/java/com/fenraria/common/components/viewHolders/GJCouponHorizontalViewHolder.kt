/*
 * Binds a GJCoupon into a horizontal card row. Callers set coupon, the display flags and the
 * callbacks, then call reloadData, which loads the coupon image through the shared image loader,
 * fills the texts, shows or hides the trash control and status icon, wires both click callbacks
 * and sets the card's corner radius. Changes to the fields show only on the next reloadData call.
 * Click listeners keep the coupon from the time of binding but look up the callbacks when tapped.
 */
package com.fenraria.common.components.viewHolders

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import coil.request.ImageRequest
import com.fenraria.common.R
import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.models.coupons.GJCouponStatus
import com.fenraria.common.network.GJNetwork

class GJCouponHorizontalViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

    companion object {
        val layoutRes = R.layout.card_view_coupon_horizontal
    }

    /**
     * When false, the trash container and its icon are set to GONE on the next reloadData.
     */
    var showTrash: Boolean = false

    var showCouponStatus = false

    /**
     * Read once at construction, in pixels, and reused as the radius whenever
     * isItemViewsRadiusEnabled is true.
     */
    val defaultCardRadius = itemView.resources.getDimension(R.dimen.default_card_radius)

    var coupon: GJCoupon? = null
    var onTapOnCoupon: ((coupon: GJCoupon) -> Unit)? = null
    var onCouponDeselectionRequested: ((coupon: GJCoupon) -> Unit)? = null
    var isItemViewsRadiusEnabled: Boolean = true

    fun reloadData() {
        // With no coupon the method returns before touching any view, so a reused holder keeps
        // showing its previous content.
        val coupon = this.coupon ?: return

        val imageViewCouponMedia = itemView.findViewById<ImageView>(R.id.image_view_coupon)
        val textViewTitle = itemView.findViewById<TextView>(R.id.text_view_title)
        val textViewSubtitle = itemView.findViewById<TextView>(R.id.text_view_subtitle)
        val textViewCouponDiscount = itemView.findViewById<TextView>(R.id.text_view_coupon_discount)
        val statusIcon = itemView.findViewById<ImageView>(R.id.status_icon)
        val viewCouponTrash = itemView.findViewById<View>(R.id.view_coupon_trash_container)
        val imageViewCouponTrash = itemView.findViewById<View>(R.id.image_view_coupon_trash)

        //Media
        val url = coupon.imageUrl
        // The load is asynchronous; the image appears once the request completes.
        GJNetwork.defaultImageLoader.enqueue(
            ImageRequest.Builder(imageViewCouponMedia.context)
                .data(url)
                .target(imageViewCouponMedia)
                .build())

        //Text
        textViewTitle.text = coupon.name
        textViewSubtitle.text = coupon.subtitle
        textViewCouponDiscount.text = coupon.discountValue.displayableString

        //Trash
        viewCouponTrash.visibility = if (showTrash) View.VISIBLE else View.GONE
        // The trash icon always copies the container's visibility.
        imageViewCouponTrash.visibility = viewCouponTrash.visibility

        //Status icon
        if (showCouponStatus) {
            // The status icon appears only when showCouponStatus is true and the coupon has a
            // status; otherwise it is set to GONE.
            val status = coupon.statusEnumMember
            if (status == null) {
                statusIcon.visibility = View.GONE
            } else {
                when (status) {
                    GJCouponStatus.Redeemed -> {
                        statusIcon.visibility = View.VISIBLE
                        statusIcon.setImageResource(R.drawable.ic_coupon_status_accepted)
                    }
                    GJCouponStatus.Available -> {
                        statusIcon.visibility = View.VISIBLE
                        statusIcon.setImageResource(R.drawable.ic_coupon_status_rejected)
                    }
                    GJCouponStatus.Rejected -> {
                        statusIcon.visibility = View.VISIBLE
                        statusIcon.setImageResource(R.drawable.ic_coupon_status_rejected)
                    }
                    GJCouponStatus.OnHold -> {
                        statusIcon.visibility = View.VISIBLE
                        statusIcon.setImageResource(R.drawable.ic_coupon_status_onhold)
                    }
                }
            }
        } else {
            statusIcon.visibility = View.GONE
        }

        //On click handler
        this.itemView.setOnClickListener { onTapOnCoupon?.invoke(coupon) }
        // Tapping the trash area reports the coupon bound in this call, not whatever coupon is set
        // at tap time.
        viewCouponTrash.setOnClickListener { onCouponDeselectionRequested?.invoke(coupon) }

        //Set card corner radius
        if (this.itemView is CardView) {
            val cardView = this.itemView as CardView
            //Latest View radius
            val newRadius = if (isItemViewsRadiusEnabled) defaultCardRadius else 0F
            // The radius is set only when it differs; with isItemViewsRadiusEnabled false the
            // target is 0F, so square corners.
            if (cardView.radius != newRadius) {
                cardView.radius = newRadius
            }
        }
    }

}
