/*
 * Helpers for bottom sheet states: one maps BottomSheetBehavior state constants to readable names,
 * with "OTHER" for unknown values, and the other clamps a float into 0..1 for use as an alpha.
 */
@file:JvmName("GJMainBottomSheetLayoutKt")

package com.fenraria.common.activities

import com.google.android.material.bottomsheet.BottomSheetBehavior

private val Int.toBottomSheetBehaviourName: CharSequence
    get() = when(this) {
        BottomSheetBehavior.STATE_COLLAPSED -> "COLLAPSED"
        BottomSheetBehavior.STATE_DRAGGING -> "DRAGGING"
        BottomSheetBehavior.STATE_EXPANDED -> "EXPANDED"
        BottomSheetBehavior.STATE_SETTLING -> "SETTLING"
        BottomSheetBehavior.STATE_HIDDEN -> "HIDDEN"
        BottomSheetBehavior.STATE_HALF_EXPANDED -> "HALF_EXPANDED"
        else -> "OTHER"
    }

/**
 * Example: -0.4 becomes 0, 1.3 becomes 1 and 0.6 stays 0.6.
 */
val Float.toAlphaValue: Float
    get() = when {
        this < 0.0F -> 0.0F
        this > 1.0F -> 1.0F
        else -> this
    }
