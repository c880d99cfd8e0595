/*
 * Shows the cart with a horizontal strip of its photos and turns those photos into receipts. The
 * bottom button does one of three things: it opens the camera when there are no receipt photos,
 * sends restricted users to login, or runs optional OCR success-rate checks before creating
 * receipts. Receipt creation runs use cases, sends users to email flows on email errors, and on
 * success clears the cart and selects the cashback item. Work is resumed after login or email
 * verification in two ways: onActivityResult with the send-receipt request code, or a fresh
 * GJSharedSettings.lastLoginRequestedTime seen in reloadData. OCR results are cached in the view
 * model by file name without extension, so photos already checked are not checked again.
 */
package com.fenraria.receipts_feature.activities.cart

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.fenraria.common.DynamicFeatures
import com.fenraria.common.GJEnvironment
import com.fenraria.common.activities.startOn
import com.fenraria.common.activities.withNoAnimationFlag
import com.fenraria.common.activities.cart.GJBaseCartActivity
import com.fenraria.common.activities.cart.startWithSendReceiptAutomaticallyOnSuccessRequestCode
import com.fenraria.common.components.GJHorizontalPhotosContainerLayout
import com.fenraria.common.components.suspendableShow
import com.fenraria.common.models.GJUserCredentials
import com.fenraria.common.models.dataSources.cart.GJCart
import com.fenraria.common.models.dataSources.cart.remove
import com.fenraria.common.models.persistence.GJCollectionsManager
import com.fenraria.common.models.persistence.doOR
import com.fenraria.common.models.photos.GJPhoto
import com.fenraria.common.models.receipts.useCases.GJInitAndAddPhotosForAllReceiptsAsyncUseCase
import com.fenraria.common.models.receipts.useCases.GJReceiptCreationUseCase
import com.fenraria.common.utils.GJSharedSettings
import com.fenraria.common.utils.pmap
import com.fenraria.profile_feature.activities.waitingForEmailActivity.GJWaitingForEmailActivity
import com.fenraria.profile_feature.useCases.emails.GJNoEmailUseCase
import com.fenraria.receipts_feature.useCases.ocr.GJOCRSuccessRateOnSomePhotosUseCase
import com.fenraria.receipts_feature.useCases.ocr.GJOCRSuccessRateUseCase
import java.util.Collections
import java.util.Date
import kotlinx.coroutines.launch

class GJReceiptsAwareCartActivity : GJBaseCartActivity() {

    /**
     * Obtained through ViewModelProvider so it outlives configuration changes. It supplies the
     * user credentials, the photos and the cached OCR results used below.
     */
    private lateinit var viewModel: ViewModel
    private lateinit var horizontalPhotosContainerLayout: GJHorizontalPhotosContainerLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(ViewModel::class.java)
        // Nine callbacks are passed and only the last one reacts; it receives the current photo
        // list.
        viewModel.wire(
                this,
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {
                    // The bottom layout only gets the count, while the strip gets the whole list,
                    // sorted with the photo comparator.
                    cartBottomLayout.photosNumber = it.size
                    cartBottomLayout.reloadData()

                    horizontalPhotosContainerLayout.photos = it.sortedWith(GJPhoto.newerHigherIndexComparator)
                    horizontalPhotosContainerLayout.reloadData()
                }
        )
        // Runs after wiring so that a recent login stamp can trigger receipt creation as soon as
        // the screen opens.
        reloadData()
    }

    override fun collectUIObjects() {
        super.collectUIObjects()
        horizontalPhotosContainerLayout = findViewById(com.fenraria.common.R.id.gj_layout_horizontal_photos_container)
    }

    override fun setupUIObjects() {
        // Reads the lateinit strip field set in collectUIObjects, so it depends on that having run
        // first; otherwise Kotlin throws UninitializedPropertyAccessException.
        setupHorizontalPhotosContainerLayout()
        super.setupUIObjects()
    }

    private fun setupHorizontalPhotosContainerLayout() {
        horizontalPhotosContainerLayout.onAddPhotoRequested = {
            showCameraActivity()
        }
        // Tapping a photo opens the photo viewer in Cart mode; if the feature is unavailable
        // newIntentIfAvailable yields null and nothing happens.
        horizontalPhotosContainerLayout.onOnTapOnPhoto = { photo ->
            DynamicFeatures.InstalledOnlyApp.ActivitiesWithInputValues.ShowPhoto().newIntentIfAvailable(
                    this,
                    photo,
                    DynamicFeatures.InstalledOnlyApp.ActivitiesWithInputValues.ShowPhoto.Mode.Cart
            )?.let {
                it.startOn(this, DynamicFeatures.InstalledOnlyApp.ActivitiesWithInputValues.ShowPhoto.requestCode)
            }
        }
    }

    override val navigationViewIdRes: Int
        get() = com.fenraria.greenjinncoupons.R.id.bottom_navigation_view

    override fun onOtherMenuItemSelected(menuItem: MenuItem) {
        super.onOtherMenuItemSelected(menuItem)
        when (menuItem.itemId) {
            com.fenraria.greenjinncoupons.R.id.menu_item_cashback -> {
                // Only an explicit false goes to login; missing credentials or a missing type make
                // the comparison false and lead to the Receipts screen instead.
                if (viewModel.userCredentialsLiveData.value?.type?.isFullUser == false) {
                    DynamicFeatures.InstalledOnlyApp.Activities.Login.newIntentIfAvailable(this)?.let {
                        it.withNoAnimationFlag()?.let { intent ->
                            intent.startOn(this)
                        }
                    }
                } else {
                    DynamicFeatures.InstalledOnlyApp.Activities.Receipts.newIntentIfAvailable(this)?.let {
                        it.withNoAnimationFlag()?.let { intent ->
                            intent.startOn(this)
                        }
                    }
                }
                // Runs after either navigation, so this cart closes whichever screen was opened.
                finishAfterDefaultDelay()
            }
        }
    }

    override fun reloadDataOnModeChange(mode: DynamicFeatures.InstalledOnlyApp.ActivitiesWithInputValues.ReceiptsAwareCart.CartMode?) {
        super.reloadDataOnModeChange(mode)
    }

    override fun reloadData() {
        super.reloadData()
        // The stamp is a Date, so the difference is in milliseconds: set at t and read at t+200 it
        // proceeds; read at t+1000 it returns and the stamp stays set.
        GJSharedSettings.lastLoginRequestedTime?.let {
            if (Date().time - it.time > 300L) {
                return
            }

            // Cleared before creating so that later reloads do not start creation again.
            GJSharedSettings.lastLoginRequestedTime = null
            onReceiptCreationRequested()
        }
    }

    override fun onBottomButtonPressed() {
        if (horizontalPhotosContainerLayout.hasReceiptPhotos &&
                viewModel.userCredentialsLiveData.value?.type == GJUserCredentials.Type.Restricted) {
            // Login is started with the send-receipt request code, so a successful login comes
            // back through onActivityResult and resumes creation.
            DynamicFeatures.InstalledOnlyApp.Activities.Login.newIntentIfAvailable(this)?.startWithSendReceiptAutomaticallyOnSuccessRequestCode(
                    this
            )
            GJSharedSettings.lastLoginRequestedTime = Date()
        } else {
            if (!horizontalPhotosContainerLayout.hasReceiptPhotos) {
                trackCameraOpening()
                showCameraActivity()
            } else if (GJSharedSettings.OCRFeaturesEnabledBooleanLiveData?.value != true) {
                onReceiptCreationRequested()
            } else {
                mainScope.launch {
                    showProgressIndicator()

                    // Receipts' photos OCR success rate check
                    val photos = viewModel.photos
                    // Photos whose file name is already in the cached map are skipped; photos with
                    // no file name are always checked again.
                    val actionPerPhoto = photos.filter { photo ->
                        photo.fileNameWithoutExtension?.let { filenameWithoutExtension ->
                            !(viewModel.filenameWithoutExtensionPerOCRSuccessRateResultLiveData.value?.keys
                                    ?: setOf()).contains(filenameWithoutExtension)
                        } ?: true
                    }.map { photo -> photo to GJOCRSuccessRateUseCase(photo) }
                    // Each pair is kept so that every result stays tied to its photo.
                    val actionsPerPhotoResults = actionPerPhoto.pmap {
                        it.second.execute(this@GJReceiptsAwareCartActivity)
                        it
                    }
                    // Keyed by photo, so if the same photo appears twice only the last result is
                    // kept.
                    val resultsPerPhotoMap = actionsPerPhotoResults.toMap().mapValues { it.value.result }
                    // Results for photos without a file name are dropped here, which is why those
                    // photos are checked again next time.
                    val resultsPerFileNameMapFromPerPhotoResults = resultsPerPhotoMap
                            .filterKeys { it.fileNameWithoutExtension != null }
                            .mapKeys { it.key.fileNameWithoutExtension!! }
                    val currentResults = viewModel.filenameWithoutExtensionPerOCRSuccessRateResultLiveData.value
                            ?: mapOf()
                    // Merging keeps old entries, and a new result replaces an old one with the
                    // same file name.
                    val oldAndNewResultsMap = currentResults.toMutableMap()
                    oldAndNewResultsMap.putAll(resultsPerFileNameMapFromPerPhotoResults)
                    viewModel.filenameWithoutExtensionPerOCRSuccessRateResultLiveData.value = oldAndNewResultsMap

                    var shouldExitCheck = false

                    // The setting is read again after the checks; if it has turned off meanwhile,
                    // shouldExitCheck stays false and creation goes ahead.
                    if (GJSharedSettings.OCRFeaturesEnabledBooleanLiveData?.value == true) {
                        // Hard limit
                        val minimumExpectedSuccessAmountReached =
                                oldAndNewResultsMap.values.map { it.isSuccessful.not() }.doOR()
                        if (!minimumExpectedSuccessAmountReached) {
                            // Soft limit
                            val ocrSuccessRateOnSomePhotosUseCase = GJOCRSuccessRateOnSomePhotosUseCase(photos)
                            shouldExitCheck = ocrSuccessRateOnSomePhotosUseCase
                                    .chainableExecute(this@GJReceiptsAwareCartActivity).isSuccessful.not()
                        } else {
                            shouldExitCheck = true
                        }
                    }

                    // Hidden before the dialog or creation; onReceiptCreationRequested shows its
                    // own indicator.
                    hideProgressIndicator()

                    if (!shouldExitCheck) {
                        // OCR checks successful or not needed! Proceeding...
                        onReceiptCreationRequested()
                    } else {
                        // OCR checks failed
                        AlertDialog.Builder(this@GJReceiptsAwareCartActivity).apply {
                            setTitle(com.fenraria.common.R.string.ocr_success_rate_failure_title)
                            setMessage(com.fenraria.common.R.string.ocr_success_rate_failure_message)
                        }.suspendableShow(
                                getString(com.fenraria.greenjinncoupons.R.string.button_yes),
                                negativeButtonTextOrTextId = "No, proceed anyway"
                        )?.let {
                            // Yes keeps the user on the cart, "No, proceed anyway" creates the
                            // receipt, and a null result or any other button does nothing.
                            when (it) {
                                DialogInterface.BUTTON_NEGATIVE -> {
                                    onReceiptCreationRequested()
                                }
                                DialogInterface.BUTTON_POSITIVE -> {
                                    // nothing to do
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result, including a cancelled login, just reloads; that reload can still
        // resume creation if the login stamp is fresh.
        if (resultCode == Activity.RESULT_OK &&
                requestCode == sendReceiptAutomaticallyOnSuccessRequestCode) {
            mainScope.launch {
                showProgressIndicator()
                // Both sources are refreshed before creation, which reads userInfoLiveData.value
                // when building its use case.
                GJEnvironment.userInfoDataSource.refresh()
                GJEnvironment.configDataSource.refresh()
                hideProgressIndicator()
                onReceiptCreationRequested()
            }
        } else {
            reloadData()
        }
    }

    /**
     * Either stops on an error or dialog choice, or ends by selecting the cashback item; the whole
     * run takes place under the progress indicator.
     */
    private fun onReceiptCreationRequested() {
        trackReceiptCreationRequested()

        withProgressIndicatorOnMainScope {
            val userInfo = GJEnvironment.userInfoDataSource.userInfoLiveData.value
            val receiptCreationUseCase = GJReceiptCreationUseCase(userInfo)
            receiptCreationUseCase.execute(this@GJReceiptsAwareCartActivity)

            if (!receiptCreationUseCase.isSuccessful) {
                // Only the two email errors lead anywhere; any other error ends silently.
                when (receiptCreationUseCase.error) {
                    GJReceiptCreationUseCase.Companion.Error.UserHasNotValidEmail -> {
                        GJNoEmailUseCase().executeAsync(this@GJReceiptsAwareCartActivity)
                    }
                    GJReceiptCreationUseCase.Companion.Error.EmailNotVerified -> {
                        // The waiting screen uses the same request code, so verification returns
                        // through onActivityResult and retries creation.
                        Intent(this@GJReceiptsAwareCartActivity, GJWaitingForEmailActivity::class.java)
                                .startWithSendReceiptAutomaticallyOnSuccessRequestCode(this@GJReceiptsAwareCartActivity)
                    }
                    else -> {}
                }
                return@withProgressIndicatorOnMainScope
            }

            val initAndAddPhotosForReceiptsUseCase = GJInitAndAddPhotosForAllReceiptsAsyncUseCase()
                    .chainableExecute(this@GJReceiptsAwareCartActivity) as GJInitAndAddPhotosForAllReceiptsAsyncUseCase
            // The dialogs appear only for a failure whose errors need action; success, and any
            // other outcome, falls to the branch that empties the cart.
            if (!initAndAddPhotosForReceiptsUseCase.isSuccessful &&
                    initAndAddPhotosForReceiptsUseCase.errorsAreActionRequired) {
                val receipt = initAndAddPhotosForReceiptsUseCase.unblockedReceipts.firstOrNull()
                // True only when a first unblocked receipt exists and has no coupons; with no
                // receipt it is false and the proceed dialog is shown.
                val couponsAddedToCart = receipt?.coupons?.isEmpty() == true
                if (couponsAddedToCart) {
                    AlertDialog.Builder(this@GJReceiptsAwareCartActivity).apply {
                        setMessage(com.fenraria.receipts_feature.R.string.receipt_sending_error_with_no_coupons_in_cart)
                    }.suspendableShow(getString(com.fenraria.greenjinncoupons.R.string.button_ok))
                    return@withProgressIndicatorOnMainScope
                } else {
                    val pressedButton = AlertDialog.Builder(this@GJReceiptsAwareCartActivity).apply {
                        setMessage(com.fenraria.receipts_feature.R.string.receipt_sending_error_with_coupons_in_cart)
                    }.suspendableShow(
                            getString(com.fenraria.receipts_feature.R.string.button_proceed_anyway),
                            getString(com.fenraria.greenjinncoupons.R.string.button_no)
                    )
                    // Pressing No or dismissing the dialog stops here without saving.
                    if (pressedButton != DialogInterface.BUTTON_POSITIVE) {
                        return@withProgressIndicatorOnMainScope
                    }
                    receipt?.let {
                        // Stores the single receipt under its local id; when receipt is null
                        // nothing is saved, but the flow still goes on to the cashback item.
                        GJCollectionsManager.suspendableCreateOrUpdate(Collections.singletonMap(it.localId, it))
                    }
                }
            } else {
                // Receipt sent. Cart empty!
                GJCart.remove()
            }

            // Reached after the cart is cleared or after a confirmed receipt is saved.
            navigationView.selectedItemId = com.fenraria.greenjinncoupons.R.id.menu_item_cashback
        }
    }

}
