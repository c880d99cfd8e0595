// Plain stand-in for maps-ktx's MapView.awaitMap, because maps-ktx goes with play-services-maps, which is replaced
// here by a stand-in (Google Play services, which draws the maps, is missing from this host, Robolectric).
package com.google.maps.android.ktx

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** Suspends until the view hands out its map. */
suspend fun MapView.awaitMap(): GoogleMap = suspendCancellableCoroutine { continuation ->
    getMapAsync { continuation.resume(it) }
}
