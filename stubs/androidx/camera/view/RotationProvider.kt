// Plain stand-in for CameraX's RotationProvider, because the CameraX libraries are replaced here by stand-ins (this
// host, Robolectric, has no camera and CameraX can open none there). The host is never turned, so the listeners are
// kept but never called.
package androidx.camera.view

import android.content.Context
import java.util.concurrent.Executor

class RotationProvider(context: Context) {
    fun interface Listener {
        fun onRotationChanged(rotation: Int)
    }

    private val listeners = mutableMapOf<Listener, Executor>()

    /** True: the rotation can be told (it stays as it is). */
    fun addListener(executor: Executor, listener: Listener): Boolean {
        listeners[listener] = executor
        return true
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }
}
