// Plain stand-in for play-services-maps' map objects (Marker, MarkerOptions, BitmapDescriptor(Factory), Circle),
// because Google Play services, which draws the maps, is missing from this host (Robolectric). A marker lives on
// the stand-in GoogleMap, which draws it and hands its taps to the map's listeners.
package com.google.android.gms.maps.model

import android.graphics.Bitmap
import com.google.android.gms.maps.GoogleMap

/** An image to draw as a marker's icon. */
class BitmapDescriptor internal constructor(internal val bitmap: Bitmap)

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromBitmap(image: Bitmap): BitmapDescriptor = BitmapDescriptor(image)
}

/** What a marker is made from; GoogleMap.addMarker turns it into a Marker. */
class MarkerOptions {
    internal var position: LatLng? = null
    internal var title: String? = null
    internal var snippet: String? = null
    internal var icon: BitmapDescriptor? = null

    fun position(latLng: LatLng): MarkerOptions = apply { position = latLng }
    fun title(title: String?): MarkerOptions = apply { this.title = title }
    fun snippet(snippet: String?): MarkerOptions = apply { this.snippet = snippet }
    fun icon(icon: BitmapDescriptor?): MarkerOptions = apply { this.icon = icon }
}

class Marker internal constructor(private val map: GoogleMap, position: LatLng, var title: String?, var snippet: String?, internal val icon: BitmapDescriptor?) {
    var position: LatLng = position
        set(value) {
            field = value
            map.changed()
        }
    var tag: Any? = null

    fun showInfoWindow() = map.showInfoWindow(this)

    fun remove() = map.remove(this)
}

/** A circle on the map, `radius` metres around `center`. */
class Circle internal constructor(var center: LatLng, var radius: Double)
