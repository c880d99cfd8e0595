package com.fenraria.common.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import android.view.WindowManager
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import kotlin.math.ln
import kotlin.math.roundToInt

val ONE_KM_IN_METERS = 1000

internal fun CameraUpdate.applyOn(googleMap: GoogleMap) {
    googleMap.moveCamera(this)
}

internal fun Bitmap.getDescriptor(): BitmapDescriptor {
    return BitmapDescriptorFactory.fromBitmap(this)
}

/**
 * Caps width at 40 dp, keeping the aspect ratio. At density 2.0 the cap is 80 px, so 200x100
 * becomes 80x40. Narrower images keep their size.
 */
fun Bitmap.scaledToPinBitmap(context: Context): Bitmap? {
    val aspectRatio = width.toFloat() / height.toFloat()
    var width = width
    var height = height
    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val displayMetrics = DisplayMetrics()
    windowManager.defaultDisplay.getRealMetrics(displayMetrics)
    val pinWidth = 40.0f * displayMetrics.density
    if (width > pinWidth) {
        width = pinWidth.roundToInt()
        height = (width / aspectRatio).roundToInt()
    }
    return Bitmap.createScaledBitmap(this, width, height, false)
}

fun Drawable.getBitmap(): Bitmap? {
    if (this is BitmapDrawable) {
        return this.bitmap
    }

    val width = if (bounds.isEmpty) intrinsicWidth else bounds.width()
    val height = if (bounds.isEmpty) intrinsicHeight else bounds.height()
    // Sizes of zero or below fall back to 1, since createBitmap rejects them.
    val bitmap = Bitmap.createBitmap(if (width <= 0) 1 else width, if (height <= 0) 1 else height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // Changes this drawable's bounds so it draws across the whole bitmap.
    setBounds(0, 0, canvas.width, canvas.height)

    draw(canvas)
    return bitmap
}

val Circle.zoomLevel: Float get() {
    // Zoom 16 at a 500 m radius, one level lower per doubling: 1000 m gives 15, 2000 m gives 14.
    val level = (16.0f - ln(radius / 500) / ln(2.0)).toFloat()
    return level
}
