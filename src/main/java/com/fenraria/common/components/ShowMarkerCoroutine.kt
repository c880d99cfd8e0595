package com.fenraria.common.components

import android.graphics.drawable.Drawable
import coil.request.ImageRequest
import coil.target.Target
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.fenraria.common.models.stores.GJStore
import com.fenraria.common.models.stores.containsStore
import com.fenraria.common.network.GJNetwork
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Adds one marker for the store, but only if it lies inside the bounds, has no marker yet and its
 * shop has a pin icon.
 */
internal class ShowMarkerCoroutine(
    private val currentLatLngBounds: LatLngBounds,
    private val store: GJStore,
    private val layout: GJStoresMapLayout,
    /** The layout's markers when the reload began; a clear() since then replaced them. */
    private val markers: MutableCollection<Long>
) {
    suspend operator fun invoke() {
        if (!currentLatLngBounds.containsStore(store)) {
            // The store is not inside the given bounds.
            return
        }
        if (markers.contains(store.id)) {
            // A marker for this store has already been added.
            return
        }
        val shop = layout.shops[store.shopId] ?: return

        val pinIconURL = shop.assets?.pinIconURL
        if (pinIconURL == null) {
            // This shop does not have a pinIcon set.
            return
        }

        // Recorded before the image loads, so another call for the same store stops at the check
        // above even while this one waits, or here when both passed it at once. If the load
        // returns early below, the id stays recorded and no marker is added.
        if (!synchronized(markers) { markers.add(store.id) }) return

        // Descriptors are cached by icon URL, so every store of the same shop reuses one scaled
        // pin.
        var bitmapDescriptor = layout.bitmapDescriptors[pinIconURL]
        if (bitmapDescriptor == null) {
            // No bitmap descriptor available for the pin of this shop.

            // Load the pin image.
            val imageRequest = ImageRequest.Builder(layout.context)
                .data(pinIconURL)
                .target(object : Target {

                    override fun onStart(placeholder: Drawable?) {}

                    // Fills the cache for later calls; this call builds its own descriptor from
                    // the execute result below.
                    override fun onSuccess(result: Drawable) {
                        val descriptor = result
                            .getBitmap()
                            ?.scaledToPinBitmap(layout.context)
                            ?.getDescriptor()
                            ?: return
                        layout.bitmapDescriptors[pinIconURL] = descriptor
                    }

                    override fun onError(error: Drawable?) {}

                })
                .build()
            val result = GJNetwork.defaultImageLoader
                .execute(imageRequest)
            bitmapDescriptor = result.drawable
                ?.getBitmap()
                ?.scaledToPinBitmap(layout.context)
                ?.getDescriptor()
                ?: return
        }

        // Map and marker calls run on the main thread. getMapAsync's callback is turned into a
        // suspending call.
        withContext(Dispatchers.Main) {
            // The map was cleared since the reload began: its stores may no longer be the map's.
            if (markers !== layout.markers) return@withContext
            val googleMap = suspendCoroutine<GoogleMap> { continuation ->
                layout.mapView.getMapAsync { continuation.resume(it) }
            }
            val markerOptions = MarkerOptions().apply {
                position(store.position)
                title(shop.name)
                snippet(store.snippet)
                icon(bitmapDescriptor)
            }
            
            val marker = googleMap.addMarker(markerOptions)
            // With a tap handler set, markers carry no title or snippet text.
            if (layout.onMarkerTapped != null) {
                marker.title = null
                marker.snippet = null
            }
            // The store is kept in the tag so a tapped marker can be mapped back to it.
            marker.tag = store
        }
    }
}
