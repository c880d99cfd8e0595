/*
 * Creates and transforms bitmaps. It can rotate a bitmap, build a solid random-color placeholder
 * in a 3:4 portrait size, write that placeholder to disk as a JPEG on the IO dispatcher, and
 * encode any bitmap as Base64 JPEG text. The writer builds on the placeholder generator, which
 * gets its color from GJColors.random.
 */
package com.fenraria.common.utils

import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Base64

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

const val defaultBitmapWidth = 1600
fun Bitmap.rotated(degreeAngle: Float): Bitmap {
    val matrix = Matrix().also { it.postRotate(degreeAngle) }
    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
}

fun randomColorBitmapWithDefaultWidth(): Bitmap {
    val width = defaultBitmapWidth
    val bitmap = Bitmap.createBitmap(
        width,
        (width.toDouble() * 1.33333333).toInt(),
        Bitmap.Config.ARGB_8888
    )
    bitmap.eraseColor(GJColors.random)
    return bitmap
}

suspend fun writeRandomColorBitmapWithDefaultWidthAt(path: String): File? =
    withContext(Dispatchers.IO) {
        val outputPath = File(path)
        // An existing file is never overwritten; the function returns null instead.
        if (outputPath.exists()) return@withContext null
        FileOutputStream(outputPath).use { stream ->
            randomColorBitmapWithDefaultWidth().compress(
                Bitmap.CompressFormat.JPEG, 95,
                stream
            )
        }
        // Null also covers the case where compressing left no file on disk.
        if (!outputPath.exists()) null else outputPath
    }

val Bitmap.toBase64String: String
    get() {
        val byteArrayOutputStream = ByteArrayOutputStream()
        compress(Bitmap.CompressFormat.JPEG, 95, byteArrayOutputStream)
        val byteArray: ByteArray = byteArrayOutputStream.toByteArray()
        // Base64.DEFAULT wraps the output into lines, so the string contains line breaks.
        return Base64.encodeToString(byteArray, Base64.DEFAULT)
    }
