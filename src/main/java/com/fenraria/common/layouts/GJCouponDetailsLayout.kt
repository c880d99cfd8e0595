package com.fenraria.common.layouts

import androidx.core.widget.NestedScrollView

/**
 * True when the view is scrolled away from the top. At zero it is already at the top, so nothing
 * needs resetting.
 */
private val NestedScrollView.needToResetTheScrollY
    get() = scrollY != 0
