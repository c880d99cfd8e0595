@file:JvmName("GJNearMeShopsGroupKt")

package com.fenraria.common.models.shops

// Groups whose title matches the selected one are marked selected; with no selection none is.
public fun Collection<GJNearMeShopsGroup>.asSelectableList(selectedShop: GJNearMeShopsGroup?): List<GJSelectableNearMeShopsGroup> {
    // Titles are compared, so every group that shares the selected title comes out selected.
    val result = selectedShop?.let { groupShop ->
        this.map { it.asItem(isSelected = it.title == groupShop.title) }
    } ?: this.map { it.asItem(isSelected = false) }

    return result
}
