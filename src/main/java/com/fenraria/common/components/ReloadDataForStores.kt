package com.fenraria.common.components

import com.fenraria.common.models.stores.GJStore
import com.google.maps.android.ktx.awaitMap

/**
 * Show a marker for each store of storesToShowAsMarker once the map is ready,
 * and hide the layout when there is no store to show
 */
suspend fun GJStoresMapLayout.reloadDataForStores(storesToShowAsMarker: Collection<GJStore>) {
    mapView.awaitMap()

    // Stores that are equal under GJStore equality get only one marker.
    for(store in storesToShowAsMarker.toSet()) {
        showMarker(store)
    }

    // Empty input shows no marker and reaches this check.
    setGoneWhen {
        storesToShowAsMarker.isEmpty()
    }
}
