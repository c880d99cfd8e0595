/*
 * A button that, on API 23 and above, gets a green rounded background and white text from every
 * constructor. On older versions it keeps the default AppCompatButton look.
 */
package com.fenraria.common.components

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import com.fenraria.common.R

open class GJButton : AppCompatButton {

    private fun style(context: Context) {
        background = context.getDrawable(R.drawable.green_rounded)
        setTextColor(context.getColor(R.color.white))
    }

    constructor(context: Context): super(context) {
        // Context.getColor needs API 23, so style is skipped below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            style(context)
        }
    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            style(context)
        }
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            style(context)
        }
    }
}
