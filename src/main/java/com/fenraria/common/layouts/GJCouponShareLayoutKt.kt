/*
 * Sets a dialog fragment's window width to the screen width minus a margin on each side, with
 * height wrapping its content.
 */
@file:JvmName("GJCouponShareLayoutKt")

package com.fenraria.common.layouts

import android.view.WindowManager

import androidx.fragment.app.DialogFragment

internal fun DialogFragment.setExternalMarginsInPixelsAndWrapContentAsHeight(externalMarginInPixels: Int) {
    dialog?.window?.apply {
        // For example, a 1080-pixel display with a 32-pixel margin gives a width of 1016.
        setLayout(resources.displayMetrics.widthPixels - (externalMarginInPixels * 2), WindowManager.LayoutParams.WRAP_CONTENT)
    }
}
