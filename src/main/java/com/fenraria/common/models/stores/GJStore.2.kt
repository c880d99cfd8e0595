package com.fenraria.common.models.stores

import android.location.Location
import com.google.android.gms.maps.model.LatLng
import com.fenraria.common.utils.pmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun LatLng.distanceFrom(latLng: LatLng): Float {
    val thisLocation = Location("gps")
    val toLocation = Location("gps")
    thisLocation.latitude = this.latitude
    thisLocation.longitude = this.longitude
    toLocation.latitude = latLng.latitude
    toLocation.longitude = latLng.longitude
    // Location.distanceTo gives metres, so results compare as metres.
    return thisLocation.distanceTo(toLocation)
}


suspend fun Collection<GJStore>.closestStoreTo(
    latLng: LatLng,
    limit: Int,
): Set<GJStore> {
    return withContext(Dispatchers.Default) {
        // Distances are computed in parallel, then sorted nearest first. toSet keeps that order
        // but collapses equal stores, so fewer than limit may come back.
        this@closestStoreTo.pmap { it to (it.latLng.distanceFrom(latLng)) }
            .asSequence()
            .sortedBy { it.second }
            .map { it.first }
            .take(limit)
            .toSet()
    }
}

suspend fun Collection<GJStore>.closestStoreTo(
    latLng: LatLng
): GJStore? {
    return withContext(Dispatchers.Default) {
        // An empty collection gives null.
        this@closestStoreTo.closestStoreTo(latLng, 1).firstOrNull()
    }
}
