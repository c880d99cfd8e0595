// Plain stand-in for play-services-maps' MapView and OnMapReadyCallback, because Google Play services, which
// draws the maps, is missing from this host (Robolectric): there the real getMapAsync never calls back. This view
// hands out its map at once (posted to the main looper), draws it plainly (a solid ground, each marker's icon or a
// dot, the open info window) and turns taps and drags into marker clicks, map clicks and camera moves.
package com.google.android.gms.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import com.google.android.gms.maps.model.Marker
import kotlin.math.hypot

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    private val map = GoogleMap(this)
    private val density = resources.displayMetrics.density
    private val dotRadius = 8 * density
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0xEA, 0x43, 0x35) }
    private val dotEdgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 2 * density }
    private var infoWindow: View? = null
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var dragging = false

    init {
        setWillNotDraw(false)
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }

    // The stand-in holds nothing that starts, stops or needs saving, so the lifecycle calls have nothing to do.
    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {}
    fun onLowMemory() {}

    internal fun redraw() {
        invalidate()
        if (infoWindow != null) requestLayout()
    }

    internal fun showInfoWindow(window: View?) {
        infoWindow?.let { removeView(it) }
        infoWindow = window
        window?.let { addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)) }
    }

    /** Where a marker is drawn: its icon (or dot) stands on its position, centred above it. */
    internal fun markerBounds(marker: Marker): Rect {
        val point = map.projection.toScreenLocation(marker.position)
        val icon = marker.icon?.bitmap
        val width = icon?.width ?: (2 * dotRadius).toInt()
        val height = icon?.height ?: (2 * dotRadius).toInt()
        return Rect(point.x - width / 2, point.y - height, point.x - width / 2 + width, point.y)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val window = infoWindow ?: return
        val marker = map.infoWindowMarker ?: return
        val anchor = markerBounds(marker)
        val windowLeft = anchor.centerX() - window.measuredWidth / 2
        val windowTop = anchor.top - window.measuredHeight
        window.layout(windowLeft, windowTop, windowLeft + window.measuredWidth, windowTop + window.measuredHeight)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xD8))
        for (marker in map.markers) {
            val bounds = markerBounds(marker)
            val icon = marker.icon?.bitmap
            if (icon != null) {
                canvas.drawBitmap(icon, bounds.left.toFloat(), bounds.top.toFloat(), null)
            } else {
                canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), dotRadius, dotPaint)
                canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), dotRadius, dotEdgePaint)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x; downY = event.y; lastX = event.x; lastY = event.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging && hypot(event.x - downX, event.y - downY) > ViewConfiguration.get(context).scaledTouchSlop) dragging = true
                if (dragging && map.uiSettings.isScrollGesturesEnabled) map.scrollBy(lastX - event.x, lastY - event.y)
                lastX = event.x; lastY = event.y
            }
            MotionEvent.ACTION_UP -> if (dragging) map.cameraMoved() else map.tap(event.x, event.y)
        }
        return true
    }
}
