// Plain stand-in for CameraX's RotationProvider, because the CameraX libraries are replaced here by stand-ins (this
// host, Robolectric, has no camera and CameraX can open none there). The host is never turned, so no listener is
// ever called.
package androidx.camera.view

import android.content.Context
import java.util.concurrent.Executor

class RotationProvider(context: Context) {
    fun interface Listener {
        fun onRotationChanged(rotation: Int)
    }

    /** True: the rotation can be told (it stays as it is). */
    fun addListener(executor: Executor, listener: Listener): Boolean = true

    /** Stops telling [listener] the rotation (none is ever told here). */
    fun removeListener(listener: Listener) {}
}
