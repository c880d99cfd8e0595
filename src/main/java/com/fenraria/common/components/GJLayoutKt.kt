/*
 * View extensions that set visibility from a condition, read a view's top margin, and set a
 * refresh spinner's state. The margin is read from FrameLayout or LinearLayout params and is 0 for
 * any other kind.
 */
@file:JvmName("GJLayoutKt")

package com.fenraria.common.components

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

fun View.setGoneWhen(function: () -> Boolean ) {
    if (function()) {
        visibility = View.GONE
    } else {
        visibility = View.VISIBLE
    }
}

/**
 * True hides the view but keeps its space; false makes it visible.
 */
fun View.setInvisbleWhen(function: () -> Boolean ) {
    if (function()) {
        visibility = View.INVISIBLE
    } else {
        visibility = View.VISIBLE
    }
}

fun View.setVisibleWhen(function: () -> Boolean ) {
    if (function()) {
        visibility = View.VISIBLE
    } else {
        visibility = View.GONE
    }
}

val View.marginTop: Int
    get() =
        ((layoutParams as? FrameLayout.LayoutParams)?.topMargin
            ?: (layoutParams as? LinearLayout.LayoutParams)?.topMargin)
            ?: 0

fun SwipeRefreshLayout.postIsRefreshing(isRefreshing: Boolean) {
    // Posted, so the state change runs later from the view's message queue instead of right away.
    post { setRefreshing(isRefreshing) }
}
