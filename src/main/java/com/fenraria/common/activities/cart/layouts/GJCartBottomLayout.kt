/*
 * A cart bottom bar with one button: the caller sets the counts, credentials and tap callback,
 * then calls reloadData to refresh the button's enabled state and label. Each constructor inflates
 * the layout and wires the button.
 */
package com.fenraria.common.activities.cart.layouts

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button

import com.fenraria.common.R
import com.fenraria.common.components.GJLayout
import com.fenraria.common.models.GJUserCredentials

class GJCartBottomLayout : GJLayout {
    var photosNumber: Int = 0
    var couponsNumber: Int = 0
    var userCredentials: GJUserCredentials? = null
    var onTapOnCouponsPhotosButton: (() -> Unit)? = null
    /**
     * Only assigned in collectUIObjects, so any access before createView runs throws.
     */
    private lateinit var couponsPhotosButton: Button

    constructor(context: Context) : super(context) {
        this.createView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.createView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        this.createView()
    }
    /**
     * The button must be looked up before the listener is attached. The listener reads
     * onTapOnCouponsPhotosButton at click time, so the callback can be set or replaced after
     * construction.
     */
    private fun createView() {
        View.inflate(this.context, R.layout.gj_layout_cart_bottom, this)
        this.collectUIObjects()
        this.couponsPhotosButton.setOnClickListener {
            onTapOnCouponsPhotosButton?.invoke()
        }
    }
    private fun collectUIObjects() {
        this.couponsPhotosButton = this.findViewById(R.id.cart_checkout)
    }

    override fun reloadData() {
        super.reloadData()
        // Only a count of exactly zero disables the button. Any other value, negative included,
        // enables it.
        this.couponsPhotosButton.isEnabled = couponsNumber != 0
        // With photosNumber 2, a full user gets send_for_review and anyone else, or null
        // credentials, gets proceed. With photosNumber 0 the label is add_a_receipt whatever the
        // credentials.
        this.couponsPhotosButton.setText(
            if (photosNumber > 0) {
                if (userCredentials?.type?.isFullUser == true) {
                    R.string.send_for_review
                } else if (photosNumber > 0) {
                    R.string.proceed
                } else {
                    R.string.add_a_receipt
                }
            } else {
                if (photosNumber > 0) R.string.proceed
                else R.string.add_a_receipt
            }
        )
    }
}
