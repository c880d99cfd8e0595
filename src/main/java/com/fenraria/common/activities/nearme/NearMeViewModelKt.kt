/*
 * Sorts near-me items by ascending priority, keeping ties in order.
 */
@file:JvmName("NearMeViewModelKt")

package com.fenraria.common.activities.nearme

fun Collection<NearMeSelectableItem>.getSortedByPriority(): List<NearMeSelectableItem> {
    return sortedBy { it.priority }
}
