// Plain stand-in for CameraX's ProcessCameraProvider, because this host (Robolectric) has no camera and CameraX can
// open none there (no fake camera is served). Binding always succeeds on the stand-in camera (HostCamera); bound use
// cases are open while their lifecycle is started and are unbound when it is destroyed.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val bindings = mutableMapOf<UseCase, LifecycleOwner>()
    private val watchedOwners = mutableSetOf<LifecycleOwner>()

    /** Binds the use cases to the camera the selector picks (the stand-in camera serves every lens); main thread only. */
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase) {
        synchronized(bindings) {
            useCases.forEach {
                val owner = bindings[it]
                check(owner == null || owner == lifecycleOwner) { "Use case $it already bound to a different lifecycle." }
            }
            useCases.forEach { bindings[it] = lifecycleOwner }
        }
        if (watchedOwners.add(lifecycleOwner)) {
            lifecycleOwner.lifecycle.addObserver(object : LifecycleEventObserver {
                override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        source.lifecycle.removeObserver(this)
                        watchedOwners.remove(source)
                        unbind(synchronized(bindings) { bindings.filterValues { it == source }.keys })
                    } else {
                        updateStates(source)
                    }
                }
            })
        }
        updateStates(lifecycleOwner)
    }

    fun unbindAll() = unbind(synchronized(bindings) { bindings.keys.toList() })

    private fun unbind(useCases: Collection<UseCase>) {
        synchronized(bindings) { useCases.forEach { bindings.remove(it) } }
        useCases.forEach { it.setState(bound = false, started = false) }
    }

    private fun updateStates(owner: LifecycleOwner) {
        val started = owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        synchronized(bindings) { bindings.filterValues { it == owner }.keys }.forEach { it.setState(bound = true, started = started) }
    }

    companion object {
        private val instance = ProcessCameraProvider()

        /** The process's provider, through a future that is already complete. */
        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            CallbackToFutureAdapter.getFuture { completer ->
                completer.set(instance)
                "ProcessCameraProvider.getInstance"
            }
    }
}
