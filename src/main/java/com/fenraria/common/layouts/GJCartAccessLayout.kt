/*
 * Shows the cart button with a counter badge, both driven by size. reloadData hides the counter
 * when size is zero and otherwise shows the number. It then hands size to the button, which shows
 * or hides itself, and taps on the button are forwarded to onTap.
 */
package com.fenraria.common.layouts

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import com.fenraria.common.R
import com.fenraria.common.components.GJLayout

class GJCartAccessLayout : GJLayout {
    private lateinit var cartFloatingActionButton: GJCartFloatingActionButton
    private lateinit var cartCounterTextView: TextView
    var onTap: (() -> Unit)? = null
    var size: Int = 0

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
        inflate(context, R.layout.gj_layout_cart_access, this)
        cartFloatingActionButton = findViewById(R.id.open_cart_btn)
        cartCounterTextView = findViewById(R.id.open_cart_btn_count)
        cartFloatingActionButton.onTap = {
            onTap?.let { it() }
            Unit
        }
        // With the initial size of 0 this hides both the counter and the button.
        reloadData()
    }

    override fun reloadData() {
        super.reloadData()
        if (size == 0) {
            cartCounterTextView.visibility = View.GONE
        } else {
            cartCounterTextView.text = size.toString()
            cartCounterTextView.visibility = View.VISIBLE
        }
        // The button reads selectedCouponsSize only in its own reloadData, so the size must be set
        // before that call; a size of -1 would show the text "-1" while the button hides.
        cartFloatingActionButton.selectedCouponsSize = size
        cartFloatingActionButton.reloadData()
    }
}
