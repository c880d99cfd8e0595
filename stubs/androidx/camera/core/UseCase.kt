// Plain stand-in for CameraX's UseCase, and for the camera device itself (HostCamera), because this host
// (Robolectric) has no camera and CameraX can open none there (no fake camera is served). The camera is pointed
// at an image the host sets; with none set it sees a plain grey frame.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Color

abstract class UseCase internal constructor() {
    /** Bound to a lifecycle by ProcessCameraProvider. */
    @Volatile
    internal var isBound = false
        private set

    /** Bound and its lifecycle started: the camera is open for it. */
    @Volatile
    internal var isActive = false
        private set

    internal fun setState(bound: Boolean, started: Boolean) {
        val wasActive = isActive
        isBound = bound
        isActive = bound && started
        if (wasActive != isActive) onActiveChanged()
    }

    internal open fun onActiveChanged() {}
}

/** The stand-in's own switch for the host (a test or the launcher): what the camera is pointed at. */
object HostCamera {
    @JvmStatic
    @Volatile
    var image: Bitmap? = null

    private val plainFrame: Bitmap by lazy { Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) } }

    /** What the camera sees now. */
    internal fun frame(): Bitmap = image ?: plainFrame
}
