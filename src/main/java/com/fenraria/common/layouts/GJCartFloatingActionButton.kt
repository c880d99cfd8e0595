/*
 * A FloatingActionButton that forwards clicks to onTap and, on reloadData, shows itself when
 * selectedCouponsSize is above zero and hides otherwise.
 */
package com.fenraria.common.layouts

import android.content.Context
import android.util.AttributeSet

import com.google.android.material.floatingactionbutton.FloatingActionButton

class GJCartFloatingActionButton : FloatingActionButton {
    var onTap: (() -> Unit)? = null
    var selectedCouponsSize: Int = 0

    constructor(context: Context) : super(context) {
        createView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        createView()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        createView()
    }

    private fun createView() {
        setOnClickListener {
            onTap?.let { it() }
        }
    }

    /**
     * Setting selectedCouponsSize alone changes nothing on screen; this call applies it, so 3
     * shows the button and 0 hides it.
     */
    fun reloadData() {
        if (selectedCouponsSize > 0) {
            show()
        } else {
            hide()
        }
    }
}
