// Plain stand-in for CameraX's Preview and SurfaceRequest, because this host (Robolectric) has no camera and
// CameraX can open none there. While the camera is open the preview asks its surface provider (a PreviewView)
// to show what the stand-in camera (HostCamera) sees.
package androidx.camera.core

import android.os.Handler
import android.os.Looper
import android.util.Size

class Preview private constructor() : UseCase() {
    fun interface SurfaceProvider {
        fun onSurfaceRequested(request: SurfaceRequest)
    }

    class Builder {
        fun build() = Preview()
    }

    @Volatile
    private var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) {
        this.surfaceProvider = surfaceProvider
        requestSurface()
    }

    override fun onActiveChanged() = requestSurface()

    private fun requestSurface() {
        val provider = surfaceProvider ?: return
        if (!isActive) return
        val frame = HostCamera.frame()
        Handler(Looper.getMainLooper()).post { provider.onSurfaceRequested(SurfaceRequest(this, Size(frame.width, frame.height))) }
    }
}

/** A preview's request for somewhere to show the camera's frames; it holds while the camera is open. */
class SurfaceRequest internal constructor(private val preview: Preview, val resolution: Size) {
    internal val isActive: Boolean get() = preview.isActive
}
