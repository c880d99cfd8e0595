/*
 * Grays out an image by zeroing its colour saturation and halving its opacity; removing the
 * gray-out restores both.
 */
package com.fenraria.common.components

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.widget.ImageView

fun ImageView.setGrayOut() {
    val matrix = ColorMatrix()
    matrix.setSaturation(0f)
    colorFilter = ColorMatrixColorFilter(matrix)
    imageAlpha = 128
}

fun ImageView.removeGrayOut() {
    colorFilter = null
    imageAlpha = 255
}
