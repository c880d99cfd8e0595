/*
 * File extensions that give a Uri or an ExifInterface, returning null when building either one
 * throws. They also report the file size in bytes, kilobytes and megabytes as doubles, counting a
 * missing file as zero.
 */
package com.fenraria.common.utils

import android.net.Uri

import androidx.exifinterface.media.ExifInterface

import java.io.File

val File.uri: Uri?
    get() = runCatching { Uri.fromFile(this) }.getOrNull()

val File.exifInterface: ExifInterface?
    get() = runCatching { ExifInterface(this.absolutePath) }.getOrNull()

val File.size: Double
    get() = (if (!this.exists()) 0.0 else this.length()).toDouble()

val File.sizeInKb: Double
    get() = size / 1024

val File.sizeInMb: Double
    get() = sizeInKb / 1024
