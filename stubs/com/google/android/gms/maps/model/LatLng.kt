// Plain stand-in for play-services-maps' geometry values (LatLng, LatLngBounds, VisibleRegion, CameraPosition),
// because Google Play services, which draws the maps, is missing from this host (Robolectric), so the maps library
// is replaced by these stand-ins. The geometry is computed for real.
package com.google.android.gms.maps.model

/** A point on the earth; latitude is clamped to [-90, 90] and longitude wrapped into [-180, 180). */
class LatLng(latitude: Double, longitude: Double) {
    val latitude: Double = latitude.coerceIn(-90.0, 90.0)
    val longitude: Double =
        if (longitude >= -180.0 && longitude < 180.0) longitude else ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0

    override fun equals(other: Any?) = other is LatLng && other.latitude == latitude && other.longitude == longitude
    override fun hashCode() = 31 * latitude.hashCode() + longitude.hashCode()
    override fun toString() = "lat/lng: ($latitude,$longitude)"
}

/** A latitude/longitude rectangle; it may cross the 180th meridian (southwest.longitude > northeast.longitude). */
data class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {
    init {
        require(southwest.latitude <= northeast.latitude) {
            "southern latitude exceeds northern latitude (${southwest.latitude} > ${northeast.latitude})"
        }
    }

    val center: LatLng
        get() {
            val west = southwest.longitude
            val east = northeast.longitude
            return LatLng((southwest.latitude + northeast.latitude) / 2, if (west <= east) (west + east) / 2 else (west + east + 360.0) / 2)
        }

    fun contains(point: LatLng) =
        point.latitude >= southwest.latitude && point.latitude <= northeast.latitude && containsLongitude(point.longitude)

    /** The smallest bounds holding these and the point; longitude grows on the side that adds the shorter span. */
    fun including(point: LatLng): LatLngBounds {
        var west = southwest.longitude
        var east = northeast.longitude
        val lng = point.longitude
        if (!containsLongitude(lng)) {
            if ((west - lng + 360.0) % 360.0 < (lng - east + 360.0) % 360.0) west = lng else east = lng
        }
        return LatLngBounds(
            LatLng(minOf(southwest.latitude, point.latitude), west),
            LatLng(maxOf(northeast.latitude, point.latitude), east)
        )
    }

    private fun containsLongitude(lng: Double): Boolean {
        val west = southwest.longitude
        val east = northeast.longitude
        return if (west <= east) lng in west..east else lng >= west || lng <= east
    }

    class Builder {
        private var bounds: LatLngBounds? = null

        fun include(point: LatLng): Builder {
            bounds = bounds?.including(point) ?: LatLngBounds(point, point)
            return this
        }

        fun build(): LatLngBounds = checkNotNull(bounds) { "no included points" }
    }
}

/** The part of the earth the map shows: its four corners and the bounds around them. */
class VisibleRegion(
    val nearLeft: LatLng,
    val nearRight: LatLng,
    val farLeft: LatLng,
    val farRight: LatLng,
    val latLngBounds: LatLngBounds
)

/** Where the camera looks: the point at the centre of the map and the zoom level. */
data class CameraPosition(val target: LatLng, val zoom: Float)
