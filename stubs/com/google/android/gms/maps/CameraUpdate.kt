// Plain stand-in for play-services-maps' camera moves and projection (CameraUpdate, CameraUpdateFactory, Projection),
// because Google Play services, which draws the maps, is missing from this host (Robolectric). The stand-in map
// uses the Web Mercator projection: at zoom z the world is 256 * 2^z dp wide.
package com.google.android.gms.maps

import android.graphics.Point
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.VisibleRegion
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sinh
import kotlin.math.tan

internal const val MIN_ZOOM = 2f
internal const val MAX_ZOOM = 21f

/** Fractions of the world's width and height, 0..1 from the 180th meridian west and from the north edge. */
internal fun mercatorX(longitude: Double) = (longitude + 180.0) / 360.0
internal fun mercatorY(latitude: Double): Double {
    val lat = latitude.coerceIn(-85.05112878, 85.05112878) * PI / 180.0
    return 0.5 - ln(tan(PI / 4 + lat / 2)) / (2 * PI)
}
internal fun latLngAt(x: Double, y: Double) =
    LatLng(atan(sinh(PI * (1 - 2 * y.coerceIn(0.0, 1.0)))) * 180.0 / PI, x * 360.0 - 180.0)

/** A change of camera, worked out against the map it is applied to (its size in px and density). */
class CameraUpdate internal constructor(internal val positionOn: (width: Int, height: Int, density: Float) -> CameraPosition)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate { _, _, _ -> CameraPosition(latLng, zoom) }

    /** Centres the bounds and takes the largest zoom at which they fit in width x height px less padding on each side. */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, width: Int, height: Int, padding: Int) = CameraUpdate { _, _, density ->
        val freeWidth = width - 2 * padding
        val freeHeight = height - 2 * padding
        check(freeWidth > 0 && freeHeight > 0) { "View size is too small after padding is applied." }
        val south = mercatorY(bounds.southwest.latitude)
        val north = mercatorY(bounds.northeast.latitude)
        val spanX = ((bounds.northeast.longitude - bounds.southwest.longitude + 360.0) % 360.0) / 360.0
        val tile = 256.0 * density
        val zoom = log2(min(freeWidth / (spanX * tile), freeHeight / ((south - north) * tile)))
        CameraPosition(LatLng(latLngAt(0.0, (south + north) / 2).latitude, bounds.center.longitude), zoom.toFloat().coerceIn(MIN_ZOOM, MAX_ZOOM))
    }
}

/** Maps between the map view's pixels and the earth for one camera position. */
class Projection internal constructor(private val camera: CameraPosition, private val width: Int, private val height: Int, density: Float) {
    private val worldSize = 256.0 * density * 2.0.pow(camera.zoom.toDouble())
    private val centerX = mercatorX(camera.target.longitude)
    private val centerY = mercatorY(camera.target.latitude)

    fun toScreenLocation(location: LatLng): Point {
        var dx = mercatorX(location.longitude) - centerX
        if (dx > 0.5) dx -= 1.0 else if (dx < -0.5) dx += 1.0
        val dy = mercatorY(location.latitude) - centerY
        return Point((width / 2.0 + dx * worldSize).roundToInt(), (height / 2.0 + dy * worldSize).roundToInt())
    }

    fun fromScreenLocation(point: Point) =
        latLngAt(centerX + (point.x - width / 2.0) / worldSize, centerY + (point.y - height / 2.0) / worldSize)

    val visibleRegion: VisibleRegion
        get() {
            val farLeft = fromScreenLocation(Point(0, 0))
            val farRight = fromScreenLocation(Point(width, 0))
            val nearLeft = fromScreenLocation(Point(0, height))
            val nearRight = fromScreenLocation(Point(width, height))
            // A view wider than the world shows every longitude.
            val wholeWorld = width >= worldSize
            val bounds = LatLngBounds(
                LatLng(nearLeft.latitude, if (wholeWorld) -180.0 else farLeft.longitude),
                LatLng(farLeft.latitude, if (wholeWorld) Math.nextDown(180.0) else farRight.longitude)
            )
            return VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds)
        }
}
