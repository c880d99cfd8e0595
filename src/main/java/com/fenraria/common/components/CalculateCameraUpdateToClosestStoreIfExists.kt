package com.fenraria.common.components

import com.google.android.gms.maps.CameraUpdate
import com.google.maps.android.ktx.awaitMap

/**
 * Wait for the map to be ready and move its camera with the given camera update
 */
internal suspend fun GJStoresMapLayout.moveCameraToClosestStore(cameraUpdate: CameraUpdate) {
    // Suspends until the map is ready, so the camera move is never lost.
    val map = mapView.awaitMap()

    // Jumps without animation.
    map.moveCamera(cameraUpdate)
}
