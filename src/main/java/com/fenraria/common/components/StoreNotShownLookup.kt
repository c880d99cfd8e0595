/*
 * Exposes a map of stores keyed by cell id as a function that returns one cell's list, or null.
 */
package com.fenraria.common.components

import com.fenraria.common.models.stores.GJStore

internal class StoreNotShownLookup(
    private val storeNotShownAsMarkersYet: Map<Int, List<GJStore>>
) : (Int) -> List<GJStore>? {

    override fun invoke(cellId: Int): List<GJStore>? = storeNotShownAsMarkersYet[cellId]

}
