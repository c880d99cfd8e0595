/*
 * Shows one photo passed in the launching intent, loading it into an image view with a spinner
 * while the request runs, and can let the user delete it. onCreate binds the views, reads the
 * photo map and mode from the extras, then calls reloadData. reloadData loads the photo's local
 * file in preference to its remote source, and shows the delete button only when the mode allows
 * it. Deleting removes the photo and its file from GJCart, then returns RESULT_OK and finishes.
 */
package com.fenraria.receipts_feature.activities.showPhoto

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import coil.request.ImageRequest
import com.fenraria.common.DynamicFeatures.InstalledOnlyApp.ActivitiesWithInputValues.ShowPhoto
import com.fenraria.common.DynamicFeatures.InstalledOnlyApp.ActivitiesWithInputValues.ShowPhoto.Mode
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.dataSources.cart.GJCart
import com.fenraria.common.models.dataSources.cart.deletePhotoAndFileWith
import com.fenraria.common.models.photos.GJPhoto
import com.fenraria.common.network.GJNetwork
import com.fenraria.receipts_feature.R
import kotlinx.coroutines.launch

class GJShowPhotoActivity: GJBaseActivity() {
    private lateinit var photoImageView: ImageView
    private lateinit var progressBar: ProgressBar
    private lateinit var deleteButton: View

    /**
     * Stays at Mode.default until collectModelProperties reads the extras; reloadData uses it to
     * show or hide the delete button.
     */
    private var mode: Mode = Mode.default
    /**
     * Remains null when the extra is missing or is not a map; loading then gets null data and
     * deletion passes a null file name.
     */
    private var photo: GJPhoto? = null

    override val layoutId: Int? get() {
        return R.layout.activity_show_photo
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        photoImageView = findViewById(R.id.photo_container)
        progressBar = findViewById(R.id.spinner)
        deleteButton = findViewById(R.id.delete_btn)

        deleteButton.setOnClickListener { onDelete() }

        // Must come before reloadData, which reads photo and mode.
        collectModelProperties()
        reloadData()
    }

    private fun collectModelProperties() {
        // With no extras, an empty bundle makes the lookups below return null and 0 instead of
        // failing.
        val extras = intent.extras ?: Bundle.EMPTY
        (extras.get(ShowPhoto.kPhoto) as? Map<*, *>)?.let { photo = GJPhoto(GJMap(it)) }
        mode = Mode.fromRawValue(extras.getInt(ShowPhoto.kMode))
    }

    override fun reloadData() {
        super.reloadData()

        withProgressIndicatorOnMainScope {
            val photo = photo
            val imageLoader = GJNetwork.defaultImageLoader ?: GJNetwork.defaultImageLoader

            // Prefer the local file; fall back to the remote source
            val file = photo?.file
            // A local file always wins, so a photo that has both a file and a source loads from
            // the file.
            if (file != null) {
                imageLoader.enqueue(
                    ImageRequest.Builder(photoImageView.context)
                        .data(file)
                        .target(photoImageView)
                        .build()
                ).await()
            } else {
                imageLoader.enqueue(
                    ImageRequest.Builder(photoImageView.context)
                        .data(photo?.source)
                        .target(photoImageView)
                        .build()
                ).await()
            }
        }

        // Depends only on mode, not on whether the image loaded.
        deleteButton.visibility = if (mode.isDeletable) View.VISIBLE else View.GONE
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                backToPreviousFragment()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun onDelete() {
        // RESULT_OK is set and the activity finishes only after the delete call returns within
        // this coroutine.
        mainScope.launch {
            GJCart.deletePhotoAndFileWith(photo?.fileNameWithoutExtension)
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun showProgressIndicator() {
        progressBar.visibility = View.VISIBLE
    }

    override fun hideProgressIndicator() {
        progressBar.visibility = View.GONE
    }
}
