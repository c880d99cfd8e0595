package com.fenraria.common.components

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.fenraria.common.models.stores.GJStore

/**
 * Move the camera on the map to the given store
 *
 * @param store the store to move the camera to
 */
internal fun moveCameraToStore(store: GJStore, googleMap: GoogleMap) {
    // 0.006 degrees of latitude is about 0.67 km (0.006 × 111 km) south, at zoom 14.
    val cameraUpdate = CameraUpdateFactory.newLatLngZoom(
        // shift the camera slightly south of the store
        LatLng(store.latLng.latitude - 0.006, store.latLng.longitude), 14.0f
    )

    cameraUpdate.applyOn(
        googleMap
    )
}
