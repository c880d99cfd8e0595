/*
 * Adds a View extension that installs the double-click-preventing listener on that view.
 */
@file:JvmName("GJPreventingDoubleClickOnClickListenerKt")

package com.fenraria.common.utils

import android.view.View

fun View.setPreventingDoubleClickOnClickListener(onClick: (v: View?) -> Unit) {
    this.setOnClickListener(GJPreventingDoubleClickOnClickListener(onClick))
}
