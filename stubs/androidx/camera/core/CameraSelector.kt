// Plain stand-in for CameraX's CameraSelector, because this host (Robolectric) has no camera and CameraX can open
// none there; the stand-in camera (HostCamera) serves every lens.
package androidx.camera.core

class CameraSelector private constructor(internal val lensFacing: Int?) {
    class Builder {
        private var lensFacing: Int? = null

        fun requireLensFacing(lensFacing: Int): Builder = apply { this.lensFacing = lensFacing }

        fun build() = CameraSelector(lensFacing)
    }

    companion object {
        const val LENS_FACING_BACK = 1
    }
}
