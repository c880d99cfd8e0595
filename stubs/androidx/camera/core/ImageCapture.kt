// Plain stand-in for CameraX's ImageCapture (with its output options, results and callback) and
// ImageCaptureException, because this host (Robolectric) has no camera and CameraX can open none there. A capture
// writes what the stand-in camera (HostCamera) sees, a plain frame unless the host set an image, as a JPEG.
package androidx.camera.core

import android.graphics.Bitmap
import android.net.Uri
import android.view.Surface
import java.io.File
import java.io.IOException
import java.util.concurrent.Executor

class ImageCapture private constructor() : UseCase() {
    class Builder {
        fun build() = ImageCapture()
    }

    class OutputFileOptions private constructor(internal val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    class OutputFileResults(val savedUri: Uri?)

    interface OnImageSavedCallback {
        fun onImageSaved(output: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    /** The stand-in camera is held upright, so its frames need no turning whatever the target. */
    var targetRotation: Int = Surface.ROTATION_0

    /** The frame is taken now; the file is written and the callback called on the executor. */
    fun takePicture(outputFileOptions: OutputFileOptions, executor: Executor, imageSavedCallback: OnImageSavedCallback) {
        val error = when {
            !isBound -> ImageCaptureException(ERROR_INVALID_CAMERA, "Not bound to a valid Camera [$this]", null)
            !isActive -> ImageCaptureException(ERROR_CAMERA_CLOSED, "Camera is closed.", null)
            else -> null
        }
        val frame = HostCamera.frame()
        val file = outputFileOptions.file
        executor.execute {
            if (error != null) return@execute imageSavedCallback.onError(error)
            try {
                file.outputStream().use { if (!frame.compress(Bitmap.CompressFormat.JPEG, 95, it)) throw IOException("JPEG encoding failed") }
            } catch (e: IOException) {
                return@execute imageSavedCallback.onError(ImageCaptureException(ERROR_FILE_IO, "Failed to write to $file", e))
            }
            imageSavedCallback.onImageSaved(OutputFileResults(Uri.fromFile(file)))
        }
    }

    companion object {
        const val ERROR_FILE_IO = 1
        const val ERROR_CAMERA_CLOSED = 3
        const val ERROR_INVALID_CAMERA = 4
    }
}

class ImageCaptureException(val imageCaptureError: Int, message: String, cause: Throwable?) : Exception(message, cause)
