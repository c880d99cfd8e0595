/*
 * Inflates a fixed button layout into this container and routes click listeners to that inflated
 * child.
 */
package com.fenraria.common.components

import android.content.Context
import android.util.AttributeSet
import com.fenraria.common.R

class GooglePayButton: GJLayout {

    constructor(context: Context) : super(context) {
        createView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        createView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        createView()
    }

    private fun createView() {
        inflate(context, R.layout.gj_layout_google_pay, this)
    }

    /**
     * Sets the listener on the first child instead of the container, so taps on the inflated
     * button reach it.
     */
    override fun setOnClickListener(clickListener: OnClickListener?) {
        getChildAt(0).setOnClickListener(clickListener)
    }

}
