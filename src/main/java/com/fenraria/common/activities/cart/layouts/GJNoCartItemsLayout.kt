/*
 * An empty-state view for the cart: the whole view is clickable and forwards taps to onTap.
 * reloadData sets its text and visibility from mode and hasItems.
 */
package com.fenraria.common.activities.cart.layouts

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import com.fenraria.common.DynamicFeatures.InstalledOnlyApp.ActivitiesWithInputValues.ReceiptsAwareCart.CartMode
import com.fenraria.common.R
import com.fenraria.common.components.GJLayout

class GJNoCartItemsLayout : GJLayout {


    var mode: CartMode = CartMode.default
    var hasItems: Boolean = false
    var onTap: (() -> Unit)? = null
    private lateinit var textView: TextView

    constructor(context: Context) : super(context) {
        this.createView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.createView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        this.createView()
    }

    private fun createView() {
        View.inflate(this.context, R.layout.gj_layout_no_cart_item, this)
        this.textView = this.findViewById(R.id.text_view)
        // The click listener sits on the whole layout, not just the text. onTap is read at click
        // time, so it can be set after construction.
        this.setOnClickListener { onTap?.invoke() }
    }

    override fun reloadData() {
        super.reloadData()
        // Only Coupons mode is handled. For any other mode the text and visibility stay as they
        // were before the call.
        when (mode) {
            CartMode.Coupons -> {
                textView.setText(R.string.add_a_coupon)
                // The view hides when the cart has items and shows the prompt when it is empty.
                visibility = if (hasItems) View.GONE else View.VISIBLE
            }
        }
    }
}
