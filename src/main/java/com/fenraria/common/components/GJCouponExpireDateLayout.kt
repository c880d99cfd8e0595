/*
 * Shows a coupon's expiry date as text, with an optional tinted icon, styled by how soon the
 * coupon expires. Construction inflates the layout, looks up both child views and calls reloadData
 * while coupon is still null. Assigning coupon does not redraw anything, so reloadData must be
 * called again after setting it. When the coupon has an expirationLabel, this view hides itself
 * and GJCouponLabelLayout's EXPIRATION style shows that label instead.
 */
package com.fenraria.common.components

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.fenraria.common.R
import com.fenraria.common.models.coupons.GJCouponStatus
import com.fenraria.common.models.coupons.GJSelectableCoupon
import com.fenraria.common.utils.GJColors
import com.fenraria.common.utils.GJTimeUtils
import java.util.Date

class GJCouponExpireDateLayout : GJLayout {
    private lateinit var imageView: ImageView
    private lateinit var textView: TextView
    var coupon : GJSelectableCoupon? = null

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
    ) {
        createView()
    }

    private fun createView() {
        View.inflate(context, R.layout.gj_layout_coupon_exipre_date, this)
        collectUIObjects()
        // At this point coupon is null, so the expiry is treated as 0 and the view draws an empty,
        // urgent-styled text.
        reloadData()
    }

    private fun collectUIObjects() {
        imageView = findViewById(R.id.image_view)
        textView = findViewById(R.id.text_view)
    }

    override fun reloadData() {
        super.reloadData()

        // A labelled coupon hides both views, including any icon left over from an earlier reload.
        if(coupon?.expirationLabel != null) {
            imageView.visibility = GONE
            textView.visibility = GONE
            return
        }
        textView.visibility = VISIBLE

        // A null coupon or a null expireDate falls back to 0, which is always earlier than
        // tomorrow, so it gets the urgent style.
        val couponExpireDateInMillis = coupon?.expireDate?.time ?: 0L
        // now plus one day, in milliseconds
        val tomorrowDate = Date().time + 86400000L
        // For example, an expiry 12 hours from now is below now plus 24 hours, so it is drawn red,
        // bold and 11dp. An expiry 3 days away is drawn gray, normal weight and 10dp.
        val expireSoon = couponExpireDateInMillis < tomorrowDate
        val textColor =
            GJColors.getOrRandom(if (expireSoon) R.color.default_red else R.color.default_gray)
        // The icon appears only for Available coupons and is tinted with the same colour as the
        // text.
        if (coupon?.statusEnumMember == GJCouponStatus.Available) {
            imageView.setImageResource(R.drawable.ic_expiry_date)
            imageView.visibility = VISIBLE
            imageView.setColorFilter(textColor)
        } else {
            imageView.setImageBitmap(null)
            imageView.visibility = GONE
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, if (expireSoon) 11F else 10F)
        textView.setTypeface(null, if (expireSoon) Typeface.BOLD else Typeface.NORMAL)
        textView.setTextColor(textColor)

        // Only coupons that are still usable show an expiration text
        val expirationString = coupon
            ?.takeIf { !it.isExpired && !it.isRedeemed() && !it.isOnHold() }
            ?.expireDate
            ?.let { GJTimeUtils.expirationStringFrom(it, context) }
        // A filtered-out or null coupon leaves the TextView visible but with empty text.
        textView.text = expirationString ?: ""
    }
}
