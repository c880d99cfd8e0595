/*
 * Hands the GoogleMap to a suspended coroutine by resuming its stored continuation once the map
 * reports that it is ready.
 */
package com.fenraria.common.components

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class GJStoresMapLayoutClear2AwaitMap1(private val continuation: Continuation<GoogleMap>): OnMapReadyCallback {
    override fun onMapReady(googleMap: GoogleMap) {
        continuation.resume(googleMap)
    }
}
