// Plain stand-in for play-services-maps' GoogleMap (with its listeners and InfoWindowAdapter) and UiSettings,
// because Google Play services, which draws the maps, is missing from this host (Robolectric), so the real
// MapView never hands out a map. This map keeps the markers and camera moves it is given, answers for them,
// hands taps to its listeners and shows info windows through the adapter; its MapView draws it plainly.
package com.google.android.gms.maps

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Point
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleMap internal constructor(private val view: MapView) {
    fun interface OnMarkerClickListener {
        /** True when the click is consumed; otherwise the map centres the marker and shows its info window. */
        fun onMarkerClick(marker: Marker): Boolean
    }

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng)
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    interface InfoWindowAdapter {
        /** A whole info window, or null to use the default frame around getInfoContents. */
        fun getInfoWindow(marker: Marker): View?
        /** The inside of the default frame, or null for the default title and snippet. */
        fun getInfoContents(marker: Marker): View?
    }

    private val markerList = mutableListOf<Marker>()
    private var onMarkerClickListener: OnMarkerClickListener? = null
    private var onMapClickListener: OnMapClickListener? = null
    private var onCameraIdleListener: OnCameraIdleListener? = null
    private var infoWindowAdapter: InfoWindowAdapter? = null
    private var idlePending = false
    internal var infoWindowMarker: Marker? = null
        private set

    /** The markers on the map, oldest first (the stand-in's own accessor, for hosts and tests). */
    val markers: List<Marker> get() = markerList.toList()

    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), MIN_ZOOM)
        private set

    val uiSettings = UiSettings()

    val projection: Projection get() = Projection(cameraPosition, view.width, view.height, view.resources.displayMetrics.density)

    /** The my-location layer needs a location permission, as on a device. */
    var isMyLocationEnabled = false
        set(value) {
            val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .any { ContextCompat.checkSelfPermission(view.context, it) == PackageManager.PERMISSION_GRANTED }
            if (value && !granted) throw SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION")
            field = value
        }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) { onMarkerClickListener = listener }
    fun setOnMapClickListener(listener: OnMapClickListener?) { onMapClickListener = listener }
    fun setOnCameraIdleListener(listener: OnCameraIdleListener?) { onCameraIdleListener = listener }
    fun setInfoWindowAdapter(adapter: InfoWindowAdapter?) { infoWindowAdapter = adapter }

    fun moveCamera(update: CameraUpdate) {
        val position = update.positionOn(view.width, view.height, view.resources.displayMetrics.density)
        val moved = position.copy(zoom = position.zoom.coerceIn(MIN_ZOOM, MAX_ZOOM))
        // A camera already where it is asked to go doesn't move, so no idle follows.
        if (moved == cameraPosition) return
        cameraPosition = moved
        cameraMoved()
    }

    /** The stand-in does not animate: the camera gets there at once. */
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    fun addMarker(options: MarkerOptions): Marker {
        val position = requireNotNull(options.position) { "latlng cannot be null - a position is required." }
        val marker = Marker(this, position, options.title, options.snippet, options.icon)
        markerList.add(marker)
        changed()
        return marker
    }

    fun clear() {
        markerList.clear()
        showInfoWindow(null)
        changed()
    }

    internal fun remove(marker: Marker) {
        if (marker == infoWindowMarker) showInfoWindow(null)
        markerList.remove(marker)
        changed()
    }

    internal fun changed() = view.redraw()

    /** Camera listeners hear once the camera stops, after the current main-looper message. */
    internal fun cameraMoved() {
        changed()
        if (idlePending) return
        idlePending = true
        Handler(Looper.getMainLooper()).post {
            idlePending = false
            onCameraIdleListener?.onCameraIdle()
        }
    }

    /** Drags the map by the given pixels (the finger moved the other way). */
    internal fun scrollBy(dx: Float, dy: Float) {
        val target = projection.fromScreenLocation(Point((view.width / 2 + dx).toInt(), (view.height / 2 + dy).toInt()))
        cameraPosition = cameraPosition.copy(target = target)
        changed()
    }

    internal fun tap(x: Float, y: Float) {
        val marker = markerList.lastOrNull { view.markerBounds(it).contains(x.toInt(), y.toInt()) }
        if (marker == null) {
            showInfoWindow(null)
            onMapClickListener?.onMapClick(projection.fromScreenLocation(Point(x.toInt(), y.toInt())))
            return
        }
        if (onMarkerClickListener?.onMarkerClick(marker) == true) return
        showInfoWindow(marker)
        moveCamera(CameraUpdate { _, _, _ -> CameraPosition(marker.position, cameraPosition.zoom) })
    }

    /** The adapter's window, else its contents or the title and snippet in a plain frame; none for a marker with neither. */
    internal fun showInfoWindow(marker: Marker?) {
        val window = marker?.let { infoWindowAdapter?.getInfoWindow(it) ?: (infoWindowAdapter?.getInfoContents(it) ?: defaultContents(it))?.let(::framed) }
        infoWindowMarker = if (window != null) marker else null
        view.showInfoWindow(window)
    }

    private fun defaultContents(marker: Marker): View? {
        val title = marker.title ?: return null
        return LinearLayout(view.context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = title; setTypeface(null, Typeface.BOLD); setTextColor(Color.BLACK) })
            marker.snippet?.let { snippet -> addView(TextView(context).apply { text = snippet; setTextColor(Color.DKGRAY) }) }
        }
    }

    private fun framed(contents: View) = FrameLayout(view.context).apply {
        val padding = (8 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        setBackgroundColor(Color.WHITE)
        addView(contents)
    }
}

class UiSettings internal constructor() {
    var isMyLocationButtonEnabled = true
    var isScrollGesturesEnabled = true

    /** Scrolling is the only gesture the stand-in map has. */
    var isAllGesturesEnabled: Boolean
        get() = isScrollGesturesEnabled
        set(value) {
            isScrollGesturesEnabled = value
        }
}
