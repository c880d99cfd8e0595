// Plain stand-in for CameraX's PreviewView, because this host (Robolectric) has no camera and CameraX can open none
// there. While the preview's camera is open it shows what the stand-in camera (HostCamera) sees, filling the view
// (centre crop); otherwise it is black.
package androidx.camera.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.camera.core.HostCamera
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceRequest

class PreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    private var request: SurfaceRequest? = null
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)

    val surfaceProvider = Preview.SurfaceProvider { request ->
        this.request = request
        invalidate()
    }

    init {
        setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
        if (request?.isActive != true) {
            canvas.drawColor(Color.BLACK)
            return
        }
        val frame = HostCamera.frame()
        val scale = maxOf(width.toFloat() / frame.width, height.toFloat() / frame.height)
        val matrix = Matrix().apply {
            setScale(scale, scale)
            postTranslate((width - frame.width * scale) / 2, (height - frame.height * scale) / 2)
        }
        canvas.drawBitmap(frame, matrix, paint)
        // A live preview: draw the next frame.
        postInvalidateDelayed(FRAME_INTERVAL_MS)
    }

    private companion object {
        const val FRAME_INTERVAL_MS = 33L
    }
}
