/*
 * Runs a back-camera capture screen where the user takes photos one at a time, reviews each one
 * and saves it through the photo data source. Control alternates between two modes. Capture shows
 * the live preview and shutter; a shot switches to Add, which shows the image for review; Retake,
 * Add or Done return to Capture after discarding or saving it. The pending shot is held in
 * lastPhotoData and its temp file in lastPhotoURI, and both are cleared whenever the shot is
 * discarded or saved. Saved photos collect in photos, and finish returns their names to the caller
 * in the result intent.
 */
package com.fenraria.common.activities.camera

import android.graphics.Bitmap

import com.fenraria.common.utils.rotated
import android.animation.Animator
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.impl.utils.executor.CameraXExecutors
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.camera.view.RotationProvider
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import coil.request.ImageRequest
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.common.util.concurrent.ListenableFuture
import com.fenraria.common.GJEnvironment
import com.fenraria.common.R
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.components.setGoneWhen
import com.fenraria.common.models.dataSources.cart.GJCart
import com.fenraria.common.models.dataSources.cart.addPhoto
import com.fenraria.common.models.photos.GJPhoto
import com.fenraria.common.models.photos.GJPhotoData
import com.fenraria.common.network.GJNetwork
import com.fenraria.common.utils.GJColors
import com.fenraria.common.utils.GJSharedSettings
import com.fenraria.common.utils.exifInterface
import com.fenraria.common.utils.isEmulator
import com.fenraria.common.utils.randomColorBitmapWithDefaultWidth
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Rotates the bitmap by the angle an EXIF orientation value names; for example,
 * ORIENTATION_ROTATE_90 gives bitmap.rotated(90f). Any other value, including normal, undefined
 * and the mirrored ones, returns the bitmap unchanged. A null receiver returns null even when the
 * bitmap is not null.
 */
fun Int?.asExifInterfaceOrientationAppliedTo(bitmap: Bitmap?): Bitmap? = this?.let {
    when (it) {
        ExifInterface.ORIENTATION_ROTATE_90 -> bitmap?.rotated(90f)
        ExifInterface.ORIENTATION_ROTATE_180 -> bitmap?.rotated(180f)
        ExifInterface.ORIENTATION_ROTATE_270 -> bitmap?.rotated(270f)

        else -> bitmap
    }
}

typealias GJCameraActivityPhotoReceiver = (photoPathname: String?) -> Unit

class GJCameraActivity : GJBaseActivity() {
    companion object {
        /**
         * Add this parameter to intent to control whether photos should be added to the cart.
         */
        const val kShouldNotifyGJCart = "kShouldNotifyGJCart"
        private const val paramsFormatString = "%s %s"

        /**
         * Capture shows the camera preview with the shutter enabled. Add hides the preview and
         * shows the last shot with Retake, Add and Done.
         */
        enum class Mode {
            Capture,
            Add
        }
    }

    private lateinit var textureView: PreviewView
    private lateinit var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>
    private lateinit var surfaceViewContainerView: View
    private lateinit var cameraInfoView: TextView
    private lateinit var capturedPhotoView: ImageView
    private lateinit var capturedPhotosCounterView: TextView
    private lateinit var cancelButton: Button
    private lateinit var retakeButton: Button
    private lateinit var helpButton: Button
    private lateinit var doneButton: Button
    private lateinit var addPhotoButton: FloatingActionButton
    private lateinit var takePictureButton: FloatingActionButton
    private lateinit var cameraTutorial: View
    private lateinit var closeTutorialView: View
    /**
     * Built once per activity. bindPreview binds it to the lifecycle, and its rotation listener
     * keeps targetRotation updated.
     */
    private val imageCapture = ImageCapture.Builder().build()
    /**
     * Indicates whether taken photos should be passed to GJCart.
     */
    private var shouldNotifyGJCart = true
    /**
     * Camera takes and displays pictures in two modes.
     */
    private var currentMode = Mode.Capture
    /**
     * Photo capture progress indication.
     */
    private lateinit var captureProgressBar: ProgressBar
    /**
     * Number of photos taken in this session.
     */
    private val photosNumber get() = photos.count()
    private var takingPhotoEnabled: Boolean? = true
    /**
     * Photos saved in this session, in save order. Their count drives the counter and button
     * visibility, and finish returns their names.
     */
    private val photos: MutableList<GJPhoto> = mutableListOf()
    /**
     * Temp JPEG of the shot awaiting review. It stays null for emulator shots, which have no file.
     */
    private var lastPhotoURI: Uri? = null
    /**
     * Shot awaiting review, handed to the photo data source when Add or Done is pressed.
     */
    private var lastPhotoData: GJPhotoData? = null
    /**
     * Save started by Add or Done. While it is active, further presses don't start a second save.
     */
    private var savingPhoto: Job? = null
    /**
     * Kept so that onDestroy can remove the listener bindPreview registered.
     */
    private var rotationProvider: RotationProvider? = null
    private var rotationListener: RotationProvider.Listener? = null

    override val layoutId: Int? get() {
        return R.layout.activity_camera
    }

    /**
     * Called once the camera provider is ready. It binds the back camera to this activity's
     * lifecycle together with imageCapture and the preview, then listens for device rotation. Only
     * ROTATION_0 and ROTATION_180 are passed to imageCapture; ROTATION_90 and ROTATION_270 fall
     * back to ROTATION_0.
     */
    private fun bindPreview(cameraProvider: ProcessCameraProvider) {
        // Choose the camera by requiring a lens facing
        val cameraSelector: CameraSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_BACK)
            .build()
        val preview = Preview.Builder().build()
        preview.setSurfaceProvider(textureView.surfaceProvider)
        cameraProvider.bindToLifecycle(this, cameraSelector, imageCapture, preview)
        val callback = RotationProvider.Listener { rotation ->
            imageCapture.targetRotation =
                if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_0) {
                    rotation
                }
                else {
                    Surface.ROTATION_0
                }
        }
        val provider = RotationProvider(this)
        provider.addListener(CameraXExecutors.mainThreadExecutor(), callback)
        rotationProvider = provider
        rotationListener = callback
    }

    /**
     * Unregisters the rotation listener and deletes the temp file of an unsaved shot before the
     * activity goes away.
     */
    override fun onDestroy() {
        rotationListener?.let { rotationProvider?.removeListener(it) }
        deleteLastPhotoFile()
        super.onDestroy()
    }

    private fun deleteLastPhotoFile() {
        lastPhotoURI?.path?.let { File(it).delete() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The listener is posted to the main executor, so bindPreview runs on the main thread
        // after onCreate has assigned textureView below.
        cameraProviderFuture.addListener({
            bindPreview(cameraProviderFuture.get())
        }, ContextCompat.getMainExecutor(this))
        hideToolbar()
        with(window) {
            addFlags((WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS))
            statusBarColor = GJColors.getOrRandom(R.color.default_gray)
        }
        intent.extras?.getBoolean(kShouldNotifyGJCart)?.also {
            shouldNotifyGJCart = it
        }
        // collectUIObjects must run first, because setupButtons and reloadData use the lateinit
        // views it assigns and would throw otherwise.
        collectUIObjects()
        setupButtons()
        reloadData()
    }

    private fun collectUIObjects() {
        textureView = findViewById(R.id.texture_view)
        surfaceViewContainerView = findViewById(R.id.surface_view_container)
        cameraInfoView = findViewById(R.id.camera_info)
        capturedPhotoView = findViewById(R.id.captured_photo)
        capturedPhotosCounterView = findViewById(R.id.counter)
        cancelButton = findViewById(R.id.cancel_btn)
        retakeButton = findViewById(R.id.retake_btn)
        helpButton = findViewById(R.id.help_btn)
        doneButton = findViewById(R.id.done_btn)
        addPhotoButton = findViewById(R.id.add_picture)
        takePictureButton = findViewById(R.id.take_picture)
        captureProgressBar = findViewById(R.id.capture_progress_bar)
        cameraTutorial = findViewById(R.id.camera_tutorial)
        closeTutorialView = findViewById(R.id.close_tutorial)
    }

    private fun setupButtons() {
        closeTutorialView.setOnClickListener { closeTutorial() }
        retakeButton.setOnClickListener { onRetakePhoto() }
        cancelButton.setOnClickListener { onCancelButtonPressed() }
        takePictureButton.setOnClickListener { onTakePhoto() }
        addPhotoButton.setOnClickListener { onAddPhotoButtonPressed() }
        doneButton.setOnClickListener { onDoneButtonPressed() }
        helpButton.setOnClickListener { onHelpButtonPressed() }
    }

    /**
     * Sends RESULT_CANCELED with no extras when nothing was saved. Otherwise it returns RESULT_OK
     * with an array of the saved photos' file names without extension, under the key
     * GJBaseCartActivity reads as kUUIDsOfPhotosTakenInThisSession. Photos without a name are
     * dropped, so three photos with one null name give two strings.
     */
    override fun finish() {
        val result = Intent()
        if (photos.isEmpty()) {
            setResult(Activity.RESULT_CANCELED, result)
            super.finish()
            return
        }
        result.putExtra("kUUIDsOfPhotosTakenInThisSession", photos.mapNotNull { it.fileNameWithoutExtension }.map { it.toString()}.toTypedArray())
        setResult(Activity.RESULT_OK, result)
        super.finish()
    }

    override fun render() {
        super.render()
        takePictureButton.scaleType = ImageView.ScaleType.CENTER
        addPhotoButton.scaleType = ImageView.ScaleType.CENTER
    }

    /**
     * Redraws the screen from currentMode, photosNumber and the tutorial setting. Every mode
     * switch and every save ends here.
     */
    override fun reloadData() {
        render()
        val photoFile = File(lastPhotoURI?.path.orEmpty())
        // Loads the last shot's file into the review image, asking Coil not to use hardware
        // bitmaps.
        GJNetwork.defaultImageLoader.enqueue(
            ImageRequest.Builder(capturedPhotoView.context)
                .data(photoFile)
                .target(capturedPhotoView)
                .allowHardware(false)
                .build()
        )
        cameraTutorial.visibility = if(GJSharedSettings.shouldShowCameraTutorial) View.VISIBLE else View.GONE
        capturedPhotosCounterView.setGoneWhen { photosNumber == 0 }
        capturedPhotosCounterView.text = photosNumber.toString()
        // Capture mode clears the review image, shows Done only after at least one saved photo and
        // shows Help only before the first. For example, with photosNumber 2 the counter reads 2,
        // Done shows and Help hides.
        if(currentMode == Mode.Capture) {
            capturedPhotoView.setImageBitmap(null)
            cancelButton.visibility = View.VISIBLE
            helpButton.visibility = if(photosNumber > 0) View.GONE else View.VISIBLE
            takePictureButton.visibility = View.VISIBLE
            retakeButton.visibility = View.GONE
            doneButton.visibility = if(photosNumber > 0) View.VISIBLE else View.GONE
            addPhotoButton.visibility = View.GONE
            textureView.visibility = View.VISIBLE
            enableTakingPhotos()
        }
        else if(currentMode == Mode.Add) {
            capturedPhotoView.visibility = View.VISIBLE
            retakeButton.visibility = View.VISIBLE
            doneButton.visibility = View.VISIBLE
            addPhotoButton.visibility = View.VISIBLE
            cancelButton.visibility = View.GONE
            helpButton.visibility = View.GONE
            takePictureButton.visibility = View.GONE
            textureView.visibility = View.GONE
            disableTakingPhotos()
        }
    }

    /**
     * Stores that the tutorial was dismissed, fades it out over 500 ms, and hides it whether the
     * fade ends or is cancelled. onHelpButtonPressed restores alpha to 1 because the fade leaves
     * it at 0.
     */
    private fun closeTutorial() {
        GJSharedSettings.hideCameraTutorial()
        cameraTutorial.animate()
            .setDuration(500)
            .alpha(0f)
            .setListener(object : Animator.AnimatorListener{
                override fun onAnimationEnd(animator: Animator) {
                    cameraTutorial.visibility = View.GONE
                }

                override fun onAnimationCancel(animator: Animator) {
                    cameraTutorial.visibility = View.GONE
                }

                override fun onAnimationStart(animator: Animator) {
                }

                override fun onAnimationRepeat(animator: Animator) {
                }

            })
            .start()
    }

    private fun onCancelButtonPressed() {
        finish()
    }

    private fun onTakePhoto() {
        cameraTakePicture()
    }

    /**
     * Discards the shot under review without saving it: clears the data, deletes its temp file and
     * returns to Capture.
     */
    private fun onRetakePhoto() {
        currentMode = Mode.Capture
        lastPhotoData = null
        deleteLastPhotoFile()
        lastPhotoURI = null
        System.gc()
        reloadData()
    }

    private fun onAddPhotoButtonPressed(onPhotoSaved: (() -> Unit)? = null) {
        // A tap while the photo is being saved doesn't save it again; Done still closes once it is saved.
        savingPhoto?.takeIf { it.isActive }?.let { saving ->
            onPhotoSaved?.let { mainScope.launch { saving.join(); it() } }
            return
        }
        // Saves in mainScope. If addPhoto returns null, nothing is recorded, but the shot is still
        // discarded and the screen returns to Capture. In Capture mode lastPhotoData is null, so
        // pressing Done there passes null to addPhoto.
        savingPhoto = mainScope.launch {
            val photo = GJEnvironment.photoDataSource.addPhoto(lastPhotoData)
            photo?.let {
                // The cart receives the photo only when the caller allowed it; photos records it
                // for the result either way.
                if(shouldNotifyGJCart) {
                    GJCart.addPhoto(it)
                }
                photos.add(it)
            }
            lastPhotoData = null
            // The temp file is deleted only after addPhoto has returned. lastPhotoURI is then
            // cleared so that onDestroy won't delete it again.
            deleteLastPhotoFile()
            lastPhotoURI = null
            System.gc()
            currentMode = Mode.Capture
            reloadData()
            onPhotoSaved?.let { it() }
        }
    }

    /**
     * Finishes only after the pending save completes, so the last photo is already in photos when
     * finish builds the result.
     */
    private fun onDoneButtonPressed() {
        onAddPhotoButtonPressed { finish() }
    }

    private fun onHelpButtonPressed() {
        cameraTutorial.alpha = 1f
        cameraTutorial.visibility = View.VISIBLE
    }

    /**
     * Paired with enableTakingPhotos around each capture, so the shutter can't be pressed again
     * before the callback arrives. The progress bar shows in the meantime.
     */
    private fun disableTakingPhotos() {
        takingPhotoEnabled = false
        takePictureButton.isEnabled = false
        takePictureButton.isClickable = false
        takePictureButton.alpha = 0.5f
        captureProgressBar.visibility = View.VISIBLE
    }

    private fun enableTakingPhotos() {
        takingPhotoEnabled = true
        takePictureButton.isEnabled = true
        takePictureButton.isClickable = true
        takePictureButton.alpha = 1f
        captureProgressBar.visibility = View.GONE
    }

    /**
     * On an emulator the shot is a random colour bitmap with no file, so lastPhotoURI stays null.
     * On a device, CameraX writes a JPEG into cacheDir, and the callback, run on the main thread,
     * loads it and switches to Add.
     */
    private fun cameraTakePicture() {
        disableTakingPhotos()

        if(isEmulator()) {
            lastPhotoData = GJPhotoData(randomColorBitmapWithDefaultWidth())
            currentMode = Mode.Add
            reloadData()
            enableTakingPhotos()
        }
        else {
            val file = File.createTempFile("temp", ".jpeg", cacheDir)
            val outputFileOptions = ImageCapture.OutputFileOptions.Builder(file).build()
            imageCapture.takePicture(
                outputFileOptions,
                CameraXExecutors.mainThreadExecutor(),
                object: ImageCapture.OnImageSavedCallback {
                    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                        val savedUri = output.savedUri
                        val originalBitmap: Bitmap = BitmapFactory.decodeFile(savedUri?.path)
                        val exifInformation = File(savedUri?.path.orEmpty()).exifInterface
                        val scaledBitmap = exifInformation?.run {
                            // The default 0 means undefined and leaves the bitmap as it is. An
                            // unreadable EXIF block gives a null scaledBitmap, which falls back to
                            // the original below.
                            val exifOrientation =
                                getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)
                            exifOrientation.asExifInterfaceOrientationAppliedTo(originalBitmap)
                        }
                        val bitmap = scaledBitmap ?: originalBitmap
                        lastPhotoData = GJPhotoData(bitmap)
                        lastPhotoURI = output.savedUri
                        currentMode = Mode.Add
                        reloadData()
                        enableTakingPhotos()
                    }
                    override fun onError(exception: ImageCaptureException) {
                        // No URI is kept for a failed shot, so its temp file is deleted here and
                        // the shutter is re-enabled. The mode stays Capture.
                        file.delete()
                        enableTakingPhotos()
                    }
                }
            )
        }
    }
}
