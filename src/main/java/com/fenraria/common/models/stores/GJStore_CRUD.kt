/*
 * Extends the GJStore companion with suspending reads and deletes over persisted GJStore records
 * through GJCollectionsManager, and tests whether map bounds hold a store's position.
 */
package com.fenraria.common.models.stores

import com.google.android.gms.maps.model.LatLngBounds
import com.fenraria.common.models.persistence.GJCollectionsManager
import com.fenraria.common.utils.pGroupBy
import com.fenraria.common.utils.pMaxBy

/**
 * toSet drops equal duplicates before the newest store is picked by modified.
 */
suspend fun GJStore.Companion.lastModifiedStore(): GJStore? {
    return GJCollectionsManager
        .suspendableReadSequence(GJStore::class.java)
        .toSet()
            .pMaxBy { it.modified }
}

suspend fun GJStore.Companion.suspendableDeleteAll(): Boolean {
    return GJCollectionsManager.suspendableDelete(GJStore::class.java)
}

/**
 * Groups by shopId, so each key maps to that shop's stores.
 */
suspend fun GJStore.Companion.suspendableAll(): Map<Int, Collection<GJStore>> {
    return GJCollectionsManager
        .suspendableReadSequence(GJStore::class.java)
        .toSet()
            .pGroupBy { it.shopId }
}

fun LatLngBounds.containsStore(
    store: GJStore
): Boolean {
    return this.contains(store.latLng)
}
