package com.fenraria.common.layouts

import android.content.Context
import android.graphics.Rect
import android.util.DisplayMetrics
import android.view.WindowManager

/**
 * The whole physical screen, system bars included, in dp: 1080 x 2340 px at density 3 gives
 * 360 x 780.
 */
fun getPhysicalScreenRectDp(context: Context): Rect {
    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val displayMetrics = DisplayMetrics()
    windowManager.defaultDisplay.getRealMetrics(displayMetrics)
    return Rect(
        0,
        0,
        (displayMetrics.widthPixels / displayMetrics.density).toInt(),
        (displayMetrics.heightPixels / displayMetrics.density).toInt()
    )
}
