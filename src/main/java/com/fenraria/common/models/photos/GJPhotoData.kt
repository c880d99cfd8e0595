/*
 * Holds a bitmap with a UUID name and an EXIF orientation until recycleBitmap releases it. The
 * file name is the name followed by .jpg.
 */
package com.fenraria.common.models.photos

import android.graphics.Bitmap
import java.util.UUID

/// GJPhotoData is good for transferring image data into the app
class GJPhotoData(
    bitmap: Bitmap,
    val name: UUID = UUID.randomUUID(),
    val exifOrientation: Int = 0
) {
    companion object {
        fun fileName(name: UUID): String {
            return "$name.jpg"
        }
    }
    var bitmap: Bitmap? = bitmap
        private set
    val fileName: String get() = fileName(name)
    fun recycleBitmap() {
        bitmap?.let { bitmap ->
            this.bitmap = null
            bitmap.recycle()
        }
    }
}
