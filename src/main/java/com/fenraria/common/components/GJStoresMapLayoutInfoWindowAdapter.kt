/*
 * Supplies a marker's info window while leaving its outer frame to the map's default, so only the
 * inner contents are built here. When the layout has an onMarkerTapped handler, no contents are
 * built and the map shows its own default. Otherwise the result is a vertical stack of the
 * marker's bold black title above its dark grey snippet.
 */
package com.fenraria.common.components

import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

class GJStoresMapLayoutInfoWindowAdapter (private val layout: GJStoresMapLayout
): GoogleMap.InfoWindowAdapter {
    /**
     * Returning null keeps the default window frame, so getInfoContents below decides what goes
     * inside it.
     */
    override fun getInfoWindow(marker: Marker): View? {
        return null
    }

    /**
     * If the click event on marker is not provided we will build the popup with
     * the default styling and the marker title and snippet
     */
    override fun getInfoContents(marker: Marker): View? {
        if(layout.onMarkerTapped != null) {
            return null
        }

        return LinearLayout(layout.context).apply {
            orientation = LinearLayout.VERTICAL

            val titleTextView = TextView(layout.context).apply {
                setTextColor(Color.BLACK)
                gravity = Gravity.START
                setTypeface(null, Typeface.BOLD)
                setTextSize(
                    TypedValue.COMPLEX_UNIT_DIP, 14.0f
                )
                text = marker.title
            }
            val snippetTextView = TextView(layout.context).apply {
                setTextColor(Color.DKGRAY)
                setTextSize(
                    TypedValue.COMPLEX_UNIT_DIP, 12.0f
                )
                text = marker.snippet
            }

            addView(titleTextView)
            addView(snippetTextView)
        }
    }
}
