/*
 * Sorts selectable shops by ascending priority and turns plain shops into selectable ones, marking
 * those whose id matches the selected shop.
 */
@file:JvmName("GJSelectableShopKt")

package com.fenraria.common.models.shops

val Collection<GJSelectableShop>.sortedByPriority: List<GJSelectableShop>
    get() = this.sortedBy { it.priority }

public fun Collection<GJShop>.asSelectableList(selectedShop: GJShop?): List<GJSelectableShop> {
    val result = selectedShop?.let { groupShop ->
        this.map { it.asItem(isSelected = it.id == groupShop.id) }
    } ?: this.map { it.asItem(isSelected = false) }

    return result
}
