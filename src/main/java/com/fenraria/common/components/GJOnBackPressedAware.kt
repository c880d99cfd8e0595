package com.fenraria.common.components

// Tells if the receiver handles the on-back-pressed event.
interface GJOnBackPressedAware {
    // Return true if handled.
    fun onBackPressed(): Boolean
}
