// Plain stand-in for CameraX's CameraXExecutors, because the CameraX libraries are replaced here by stand-ins
// (this host, Robolectric, has no camera and CameraX can open none there).
package androidx.camera.core.impl.utils.executor

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

object CameraXExecutors {
    /** Runs each task on the main thread, after the current main-looper message. */
    @JvmStatic
    fun mainThreadExecutor(): Executor {
        val handler = Handler(Looper.getMainLooper())
        return Executor { handler.post(it) }
    }
}
