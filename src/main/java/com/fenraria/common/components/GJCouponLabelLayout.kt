/*
 * Draws a coupon's top-right badge in one of two styles. LABEL shows a shared or share icon next
 * to the discount description. EXPIRATION shows the coupon's expirationLabel on a rounded
 * background. Tapping the badge passes the coupon to onShareCouponRequested, but only if the
 * coupon is sharable at tap time. Changing coupon or style does not redraw, so reloadData must be
 * called after either change.
 */
package com.fenraria.common.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.fenraria.common.R
import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.models.coupons.GJSelectableCoupon

class GJCouponLabelLayout : GJLayout {
    enum class GJCouponLabelLayoutStyle {
        LABEL,
        EXPIRATION
    }

    private lateinit var imageView: ImageView
    private lateinit var textView: TextView
    /**
     * Set by the host. It is invoked only from the click listener in createView and does nothing
     * while it is null.
     */
    var onShareCouponRequested: ((coupon: GJCoupon) -> Unit)? = null
    var coupon : GJSelectableCoupon? = null
    /**
     * Read only in reloadData, so a change takes effect on the next reload.
     */
    var style : GJCouponLabelLayoutStyle = GJCouponLabelLayoutStyle.LABEL

    constructor(context: Context) : super(context) {
        createView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        createView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ){
        createView()
    }

    private fun createView() {
        View.inflate(getContext(), R.layout.gj_layout_coupon_top_right_label, this)
        collectUIObjects()
        // Sharability is checked when the tap happens, not when the badge was drawn.
        setOnClickListener {
            coupon?.let {
                if (it.isSharable) {
                    onShareCouponRequested?.invoke(it)
                }
            }
        }
        reloadData()
    }

    private fun collectUIObjects() {
        imageView = findViewById(R.id.image_view)
        textView = findViewById(R.id.text_view)
    }

    override fun reloadData() {
        super.reloadData()
        when (style) {
            GJCouponLabelLayoutStyle.LABEL -> {
                // Both views start hidden so state from a previous coupon or style does not carry
                // over.
                textView.visibility = GONE
                imageView.visibility = GONE
                coupon?.let {
                    // The shared icon wins over the share icon, but only when no source channel is
                    // defined. A shared coupon with a source channel falls through to the share
                    // icon if it is sharable, otherwise no icon is shown.
                    if (it.isShared && !it.isSourceChannelDefined) {
                        imageView.setImageResource(R.drawable.shared_icon)
                        imageView.visibility = VISIBLE
                    } else if (it.isSharable) {
                        imageView.setImageResource(R.drawable.share_icon)
                        imageView.visibility = VISIBLE
                    }
                }
                // A null coupon makes isNullOrEmpty true, so the else branch runs. The check
                // therefore guarantees a non-null coupon for the !! below.
                if (!coupon?.discountDescription.isNullOrEmpty()) {
                    textView.text = coupon!!.discountDescription
                    textView.visibility = VISIBLE
                } else {
                    textView.visibility = GONE
                }
            }
            GJCouponLabelLayoutStyle.EXPIRATION -> {
                // This style never shows an icon. The text is shown only when an expirationLabel
                // exists.
                imageView.visibility = GONE
                if (coupon?.expirationLabel != null) {
                    textView.text = coupon!!.expirationLabel
                    textView.visibility = VISIBLE
                    textView.setBackgroundResource(R.drawable.rounded_expiring)
                } else {
                    textView.visibility = GONE
                }
            }
        }
    }
}
