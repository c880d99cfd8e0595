/*
 * Scans QR codes with the back camera and returns the first valid magic link hash to the caller as
 * an activity result. onCreate requests the camera provider asynchronously, and once it is ready,
 * bindPreview binds a preview and an image analyzer to this activity's lifecycle. The analyzer
 * runs on a background single-thread executor: it saves the hash in qrCode, unbinds the camera,
 * then sets the result and finishes through mainScope. The cancel button finishes without setting
 * a result here, and onDestroy shuts the executor down.
 */
package com.fenraria.profile_feature.activities.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.common.util.concurrent.ListenableFuture
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.utils.GJColors
import com.fenraria.profile_feature.R
import com.fenraria.profile_feature.useCases.magicLink.getStringToMagicLinkHash
import com.fenraria.profile_feature.useCases.magicLink.isValidMagicLink
import kotlinx.coroutines.launch
import java.util.concurrent.Executors

class GJQRLoginActivity: GJBaseActivity() {
    override val layoutId: Int? get() {
        return R.layout.activity_qr_login
    }

    companion object

    /// Outlets
    private lateinit var textureView: PreviewView
    private lateinit var surfaceViewContainerView: View
    private lateinit var cancelButton: Button

    /// Data

    var qrCode: String? = null
    /**
     * Assigned in onCreate and read only inside the listener, which runs after the future
     * completes.
     */
    private lateinit var cameraProviderFuture:ListenableFuture<ProcessCameraProvider>
    /**
     * With a single thread, analyzer callbacks run one at a time, so the check of qrCode and its
     * assignment cannot interleave between frames.
     */
    private val analysisExecutor = Executors.newSingleThreadScheduledExecutor()

    private fun bindPreview(cameraProvider:ProcessCameraProvider) {
        val lensFacing = CameraSelector.LENS_FACING_BACK
        val cameraSelector = CameraSelector.Builder()
                .requireLensFacing(lensFacing)
                .build()

        val preview = Preview.Builder().build()
        preview.setSurfaceProvider(textureView.surfaceProvider)

        val imageAnalysis = ImageAnalysis.Builder().build()
        // Only the first valid magic link is consumed; later scans are ignored
        val qrCodeAnalyzer = QrCodeAnalyzer { objects: List<FirebaseVisionBarcode> ->
            objects.firstOrNull { qrcode ->
                qrcode.rawValue.isValidMagicLink()
            }?.apply {
                // Without this guard, a later frame with a valid link would overwrite qrCode and
                // launch a second result and finish.
                if(qrCode!=null) {
                    return@QrCodeAnalyzer
                }
                qrCode = this.rawValue.getStringToMagicLinkHash()
                // Unbinding stops both preview and analysis as soon as a hash is taken, so no more
                // frames are delivered for processing.
                cameraProvider.unbindAll()

                // This callback runs on analysisExecutor, so the result and finish are launched in
                // mainScope instead of being called directly from that thread.
                mainScope.launch {
                    Intent().apply {
                        putExtra("kHashToConsume", qrCode)
                        setResult(Activity.RESULT_OK, this)
                    }
                    finish()
                }
            }
        }
        imageAnalysis.setAnalyzer(analysisExecutor, qrCodeAnalyzer)

        cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis, preview)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Camera
        cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor after the future completes, so get() returns the
        // provider without blocking, and binding waits until it exists.
        cameraProviderFuture.addListener(Runnable {
            val cameraProvider = cameraProviderFuture.get()
            bindPreview(cameraProvider)
        }, ContextCompat.getMainExecutor(this))

        hideToolbar()

        window.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = GJColors.getOrRandom(com.fenraria.greenjinncoupons.R.color.default_gray)
        }

        /// Collect UI Objects
        collectUIObjects()

        /// Setup Buttons
        setupButtons()

        /// Reload data
        reloadData()
    }

    private fun collectUIObjects() {
        /// Collect UI Objects
        textureView = findViewById(R.id.texture_view)
        surfaceViewContainerView = findViewById(R.id.surface_view_container)
        cancelButton = findViewById(R.id.cancel_btn)
    }

    private fun setupButtons() {
        /// Cancel Button
        cancelButton.setOnClickListener { onCancelButtonPressed() }
    }

    override fun render() {
        super.render()
    }

    override fun reloadData() {
        render()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The camera use cases follow the activity lifecycle, but the executor does not, so its
        // thread is shut down here.
        analysisExecutor.shutdown()
    }

    private fun onCancelButtonPressed() {
        /// Finish Activity
        finish()
    }
}
