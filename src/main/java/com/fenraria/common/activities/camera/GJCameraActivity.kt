package com.fenraria.common.activities.camera

import android.graphics.Bitmap
import android.media.ExifInterface

import com.fenraria.common.utils.rotated

/**
 * A null orientation gives null even for a non-null bitmap. Values other than 90, 180 and 270
 * return the bitmap unrotated.
 */
fun Int?.asExifInterfaceOrientationAppliedTo(bitmap: Bitmap?): Bitmap? = this?.let {
    when (it) {
        ExifInterface.ORIENTATION_ROTATE_90 -> bitmap?.rotated(90f)
        ExifInterface.ORIENTATION_ROTATE_180 -> bitmap?.rotated(180f)
        ExifInterface.ORIENTATION_ROTATE_270 -> bitmap?.rotated(270f)

        else -> bitmap
    }
}

typealias GJCameraActivityPhotoReceiver = (photoPathname: String?) -> Unit
