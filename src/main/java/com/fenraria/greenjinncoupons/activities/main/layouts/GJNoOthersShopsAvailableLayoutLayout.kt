package com.fenraria.greenjinncoupons.activities.main.layouts

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.fenraria.common.components.GJLayout
import com.fenraria.greenjinncoupons.R

/**
 * Shown over the home screen when the "other shops" button is tapped while no other shop has
 * valid coupons. A tap, like the back button, closes it.
 */
class GJNoOthersShopsAvailableLayoutLayout : GJLayout {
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
        View.inflate(context, R.layout.gj_layout_no_others_shops_available, this)

        setOnClickListener {
            fadeOutThenSetGone()
        }
    }
}
