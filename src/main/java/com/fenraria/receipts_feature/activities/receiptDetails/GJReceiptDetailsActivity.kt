/*
 * Shows one receipt's details and lets the user add photos, resubmit a reopened receipt and act on
 * its error. onCreate binds the views, builds the receipt row holder and the coupon and photo
 * grids, subscribes to receipt change events and calls reloadData. reloadData finds the receipt on
 * mainScope, by remote id first and then by local id, and hands it to mReloadData, which pushes it
 * into the views. Photos taken with the camera come back through onActivityResult, are appended to
 * the receipt's map as not uploaded, and are saved with createOrUpdate. The receipt property is
 * the state all of these share.
 */
package com.fenraria.receipts_feature.activities.receiptDetails

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenraria.common.DynamicFeatures
import com.fenraria.common.GJEnvironment
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.activities.camera.GJCameraActivity
import com.fenraria.common.activities.startOn
import com.fenraria.common.components.GJLayout
import com.fenraria.common.components.adapters.GJCouponHorizontalRecyclerViewAdapter
import com.fenraria.common.components.setVisibleWhen
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.asSingleton
import com.fenraria.common.models.common.maps.getListOrEmpty
import com.fenraria.common.models.common.maps.getLong
import com.fenraria.common.models.common.maps.getString
import com.fenraria.common.models.dataSources.photos.toUUIDOrNull
import com.fenraria.common.models.photos.GJReceiptPhoto
import com.fenraria.common.models.receipts.GJInitialisedReceipt
import com.fenraria.common.models.receipts.GJReceipt
import com.fenraria.common.models.receipts.GJRemoteId
import com.fenraria.common.models.receipts.Status
import com.fenraria.common.models.receipts.Error
import com.fenraria.common.models.receipts.createOrUpdate
import com.fenraria.common.models.receipts.withLocalId
import com.fenraria.common.models.receipts.withRemoteId
import com.fenraria.common.models.receipts.useCases.GJAddPhotosToReopenedReceiptUseCase
import com.fenraria.common.utils.GJColors
import com.fenraria.common.utils.GJTimeUtils
import com.fenraria.common.utils.safeFormat
import com.fenraria.profile_feature.activities.contact.GJContactActivity
import com.fenraria.profile_feature.useCases.emails.GJNoEmailUseCase
import com.fenraria.profile_feature.useCases.emails.GJReSendEmailUseCase
import com.fenraria.receipts_feature.R
import com.fenraria.receipts_feature.activities.receipts.GJReceiptViewHolder
import kotlinx.coroutines.launch
import permissions.dispatcher.ktx.constructPermissionsRequest
import android.util.Log
import com.fenraria.common.models.receipts.asRequest
import com.fenraria.common.models.receipts.useCases.GJReceiptInitialisationUseCaseStats
import com.fenraria.common.network.extensions.GJNetworkHeaders
import com.fenraria.common.utils.getCompressedBase64String
import java.util.Date

class GJReceiptDetailsActivity : GJBaseActivity() {

    companion object {
        /**
         * Both keys hold the same string, so collectDataFromIntent reads one extra both as a
         * String and as a Long.
         */
        const val kReceiptLocalId = "kReceiptId"
        const val kReceiptId = "kReceiptId"
        const val EXTERNAL_ID = "EXTERNAL_ID"
    }

    override val layoutId get() = R.layout.activity_receipt_details

    private lateinit var receiptViewHolder: GJReceiptViewHolder

    private lateinit var couponsRecyclerView: RecyclerView
    private lateinit var couponsListAdapter: GJCouponHorizontalRecyclerViewAdapter

    private lateinit var photosRecyclerView: RecyclerView
    private lateinit var receiptPhotosListAdapter: GJReceiptPhotosAdapter

    private lateinit var photoHeaderTextView: TextView
    private lateinit var rejectMessageTextView: TextView
    private lateinit var commentContainer: View
    private lateinit var receiptLocalIdTextView: TextView
    private lateinit var separatorView: View

    private lateinit var errorContainer: View
    private lateinit var errorButton: Button
    private lateinit var errorEmail: TextView
    private lateinit var errorChangeEmailButton: Button

    private lateinit var receiptItemContainerView: GJLayout

    private lateinit var reopenedExpireDateTextView: TextView
    private lateinit var resubmitReceiptButton: Button

    /**
     * Holds the receipt currently on screen. reloadData replaces it only when the freshly
     * looked-up receipt has a different hash code.
     */
    var receipt: GJReceipt? = null

    /**
     * Read from the intent extras by collectDataFromIntent and used as a fallback lookup key when
     * the remote id finds nothing.
     */
    private var localId: String? = null
    private var remoteId: GJRemoteId? = null

    ///////////////////////////////////////////////////////////////////////////
    //
    // Lifecycles
    //
    ///////////////////////////////////////////////////////////////////////////

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setToolbarTitle("Receipt Details")

        // Views must be bound first: the holder below is inflated into receiptItemContainerView,
        // and the setup calls use the recycler views.
        collectUIObjects()

        receiptViewHolder = GJReceiptViewHolder(layoutInflater.inflate(GJReceiptViewHolder.Companion.layoutRes, receiptItemContainerView, true))

        // Both adapters must exist before reloadData, because mReloadData writes into them.
        setupCouponsRecyclerView()
        setupPhotosRecyclerView()

        // The same stored lambda is unregistered in finish() and onDestroy().
        GJReceipt.Companion.eventsDispatcher.register(onReceiptsUpdate)

        resubmitReceiptButton.setOnClickListener {
            // Taps before the first load completes are ignored.
            if (receipt == null) return@setOnClickListener
            mainScope.launch {
                showProgressIndicator()
                // Adds the pending photos to the reopened receipt and finishes only after execute
                // returns, so the progress indicator covers the whole call.
                val useCase = GJAddPhotosToReopenedReceiptUseCase(initialisedReceipt = receipt!! as GJInitialisedReceipt)
                useCase.execute()
                hideProgressIndicator()
                finish()
            }
        }

        reloadData()
    }

    override fun finish() {
        super.finish()
        GJReceipt.Companion.eventsDispatcher.unregister(onReceiptsUpdate)
    }

    override fun onDestroy() {
        GJReceipt.Companion.eventsDispatcher.unregister(onReceiptsUpdate)
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled camera sessions leave the receipt unchanged. requestCode is not checked, so
        // any OK result is handled the same way.
        if (resultCode != Activity.RESULT_OK) return

        mainScope.launch {
            // The photo UUIDs arrive as strings. Any that fail to parse are dropped, and a missing
            // array gives an empty list.
            val uuids = (data?.extras?.getStringArray("kUUIDsOfPhotosTakenInThisSession") ?: arrayOf())
                .map { it.toUUIDOrNull }
                .filterNotNull()

            val photos = GJEnvironment.photoDataSource.suspendablePhotosFrom(uuids)

            val photoMaps = mutableListOf<Any?>()
            // Each new photo is flagged as not uploaded. mReloadData counts such photos to enable
            // the resubmit button.
            for (photo in photos) photoMaps.add(photo.toMap.add("is_uploaded", false))

            // Builds a new receipt from the current map with the extended photo list. When no
            // receipt is loaded, it starts from an empty map.
            val receiptMap = receipt?.toMap ?: GJMap()
            receiptMap.add(
                "photos",
                receiptMap.getListOrEmpty("photos").let {
                    // New photos go after the existing ones. For example, two stored photos plus
                    // three new ones give a list of five.
                    if (it is List<*>) it.toMutableList() + photoMaps else null
                }
            )

            GJReceipt.Companion.createOrUpdate(GJReceipt(receiptMap).asSingleton)
        }

    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // UI Elements initialisation
    //
    ///////////////////////////////////////////////////////////////////////////

    private fun collectUIObjects() {
        photoHeaderTextView = findViewById(R.id.text_view_photo_header)
        couponsRecyclerView = findViewById(R.id.recycler_view_coupons)
        commentContainer = findViewById(R.id.comment_container)
        rejectMessageTextView = findViewById(R.id.comment)
        photosRecyclerView = findViewById(R.id.recycler_view_photos)
        errorContainer = findViewById(R.id.error_container)
        errorButton = findViewById(R.id.error_button)
        errorEmail = findViewById(R.id.error_email)
        errorChangeEmailButton = findViewById(R.id.error_change_email_button)
        receiptLocalIdTextView = findViewById(R.id.text_view_receipt_local_id)
        separatorView = findViewById(R.id.view_separator)
        receiptItemContainerView = findViewById(R.id.view_receipt_item_container)
        reopenedExpireDateTextView = findViewById(R.id.reopened_expire_date_text_view)
        resubmitReceiptButton = findViewById(R.id.resubmit_receipt_button)
    }

    private fun setupCouponsRecyclerView() {
        couponsRecyclerView.isNestedScrollingEnabled = false
        // Span 1 stacks the coupons in a single column.
        couponsRecyclerView.layoutManager = GridLayoutManager(this, 1)
        couponsListAdapter = GJCouponHorizontalRecyclerViewAdapter()
        couponsListAdapter.isItemViewsRadiusEnabled = false
        couponsRecyclerView.adapter = couponsListAdapter
    }

    private fun setupPhotosRecyclerView() {
        photosRecyclerView.isNestedScrollingEnabled = false
        // Lays photos out three per row.
        photosRecyclerView.layoutManager = GridLayoutManager(this, 3)
        receiptPhotosListAdapter = GJReceiptPhotosAdapter()
        receiptPhotosListAdapter.onTapOnPhoto = { photo ->
            if (photo != null) {
                showShowPhotoActivityWith(photo)
            } else {
                // No photo tapped: open the camera to add new ones
                constructPermissionsRequest(Manifest.permission.CAMERA) {
                    val intent = Intent(this, GJCameraActivity::class.java).putExtra(
                        "kShouldNotifyGJCart",
                        false
                    )
                    intent.startOn(this, 0)
                }.launch()
            }
        }
        photosRecyclerView.adapter = receiptPhotosListAdapter
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // View helper
    //
    ///////////////////////////////////////////////////////////////////////////

    internal fun setErrorView(error: Error, receiptId: Long?) {
        // The call-to-action text goes in the comment area and the error's message goes on the
        // button. The text is red here, unlike the gray rejection message in mReloadData.
        rejectMessageTextView.text = error.callToActionStringId(this)
        errorButton.setText(error.displayableMessage)

        rejectMessageTextView.setTextColor(GJColors.getOrRandom(com.fenraria.greenjinncoupons.R.color.default_red))
        commentContainer.visibility = View.VISIBLE
        errorContainer.visibility = View.VISIBLE
        errorButton.setOnClickListener {
            when {
                // For an unverified email, the button resends the verification mail.
                error.isEmailVerify -> GJReSendEmailUseCase(fromStatusBar = true).executeAsync(this, null)
                // For a missing email, the button starts the add-email flow. Once an email is
                // saved, the view is redrawn as the unverified-email error, so the button switches
                // to resending. receiptId is only carried into that redraw.
                error.isEmailEmpty -> GJNoEmailUseCase(
                    fromStatusBar = true,
                    onEmailUpdated = {
                        setErrorView(
                            Error.emailNotVerifiedError,
                            receiptId = receiptId
                        )
                    }
                ).executeAsync(this)
                else -> {
                    // Any other error opens the contact form with a prefilled subject and body,
                    // plus the encoded additionalInfo built below.
                    val intent = Intent(this, GJContactActivity::class.java)
                        .putExtra(
                            "kPrefilledBody",
                            getString(com.fenraria.common.R.string.action_required_body)
                        )
                        .putExtra(
                            "kPrefilledSubject",
                            getString(com.fenraria.common.R.string.action_required_subject)
                        ).putExtra(
                            "kAdditionalInfo",
                            receipt?.additionalInfo
                        )
                    intent.startOn(this)
                }
            }
        }

        // The email line and the change-email button appear only for the unverified-email error.
        // The click guard below repeats that check.
        errorEmail.visibility = if (error.isEmailVerify) View.VISIBLE else View.GONE
        errorChangeEmailButton.visibility = if (error.isEmailVerify) View.VISIBLE else View.GONE
        errorChangeEmailButton.text = "CHANGE EMAIL ADDRESS"
        errorChangeEmailButton.paintFlags = errorChangeEmailButton.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        errorChangeEmailButton.setOnClickListener { _: View? ->
            if (!error.isEmailVerify) return@setOnClickListener

            GJNoEmailUseCase(true, null).executeAsync(this, null)
        }
    }

    private fun showShowPhotoActivityWith(photo: GJReceiptPhoto?): Unit? {

        // Returns null when no photo is given or when no ShowPhoto intent is available, and
        // nothing is started in either case.
        return photo?.let { receiptPhoto ->
            DynamicFeatures.InstalledOnlyApp.ActivitiesWithInputValues.ShowPhoto()
                .newIntentIfAvailable(this, receiptPhoto)?.let {
                    it.startOn(this)
                }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Reload data
    //
    ///////////////////////////////////////////////////////////////////////////

    override fun reloadData() {
        super.reloadData()

        // Intent ids are parsed only while no receipt is held. Later reloads reuse the stored
        // localId and remoteId.
        if (receipt == null) collectDataFromIntent()

        mainScope.launch {
            // The sentinels differ (MIN_VALUE when none is held, MAX_VALUE when none is found), so
            // a first load whose receipt does not hash to MIN_VALUE always refreshes the UI.
            val oldHashCode = receipt?.hashCode() ?: Int.MIN_VALUE

            // This local val shadows the property. The property is written explicitly further
            // down, after the hash check.
            val receipt = GJReceipt.Companion.withRemoteId(remoteId) ?: GJReceipt.Companion.withLocalId(localId)

            val newHashCode = receipt?.hashCode() ?: Int.MAX_VALUE
            if (receipt == null) error("No receipt is found with $localId as localId or ${remoteId?.stringValue ?: "NULL"} as remoteId")
            // Equal hashes skip the view refresh. An event that changes nothing affecting hashCode
            // therefore costs one lookup and no redraw.
            if (newHashCode == oldHashCode) {
                log("Avoided further call to .mReloadData(), because the GJReceipt objects is the same")
                return@launch
            }

            this@GJReceiptDetailsActivity.receipt = receipt

            mReloadData()
        }
    }

    private fun collectDataFromIntent() {
        val map = extrasMap
        val parsedLocalId = map.getString(kReceiptId, default = null)
        // getString and getLong read the same extra, because kReceiptId is the only key used here.
        val parsedRemoteId = GJRemoteId.from(map.getLong(kReceiptId))
        // With neither id present, both ids are cleared and no lookup key remains.
        if (parsedLocalId == null && parsedRemoteId == null) {
            error("No localId or remoteId for receipts is given")
            localId = null
            remoteId = null
            return
        } else {
            localId = parsedLocalId
            remoteId = parsedRemoteId
            // The log prefers the local id and mentions the remote id only when no local id was
            // parsed.
            log("looking for receipt with ${parsedLocalId?.let { "$it as local id" } ?: parsedRemoteId?.let { "${it.stringValue} as remote id" }
                ?: ""}")
        }
    }

    private fun mReloadData() {
        receiptViewHolder.receipt = receipt
        receiptViewHolder.reloadData()

        // The local id is written but then hidden, so it never shows.
        receiptLocalIdTextView.text = receipt?.localId

        receiptLocalIdTextView.visibility = View.GONE

        // The expiry text and the resubmit button appear only for a Reopened receipt.
        reopenedExpireDateTextView.setVisibleWhen { receipt?.status == Status.Reopened }

        val submitText = getString(R.string.resubmit_message)
        reopenedExpireDateTextView.text =
            "$submitText${GJTimeUtils.displayableDateOnlyDateFormat.safeFormat(receipt?.reopenedExpireDate)}"
        resubmitReceiptButton.setVisibleWhen { receipt?.status == Status.Reopened }

        // Enabled only when at least one photo is not yet uploaded. Photos [uploaded, not
        // uploaded] enable it, while no photos or a null receipt disable it.
        val isAnyPhotosNotUploaded = receipt?.photos?.filter { !it.isUploaded }?.isNotEmpty() ?: false
        resubmitReceiptButton.isEnabled = isAnyPhotosNotUploaded

        // Only errors whose code is in nonRetryableErrors reach setErrorView; others are treated
        // as absent. setErrorView returns Unit, so the elvis branch runs only when there is no
        // such error, and then a non-empty rejection message is shown in gray with the error
        // container hidden.
        receipt?.error?.let { error ->
            if (Error.nonRetryableErrors.contains(error.code)) error
            else null
        }?.let { error -> setErrorView(error, receipt?.remoteId?.value) } ?: let {
            if (!receipt?.rejectedMessage.isNullOrEmpty()) {
                rejectMessageTextView.text = receipt?.rejectedMessage
                rejectMessageTextView.setTextColor(GJColors.getOrRandom(com.fenraria.greenjinncoupons.R.color.default_gray))
                commentContainer.visibility = View.VISIBLE
                errorContainer.visibility = View.GONE
            }
        }

        reloadDataOnPhotosRecyclerView()
        reloadDataOnCouponsRecyclerView()
    }

    private fun reloadDataOnPhotosRecyclerView() {
        receiptPhotosListAdapter.receipt = receipt
        receiptPhotosListAdapter.reloadData()

        // Header and separator are shown together and only when the receipt has at least one
        // photo.
        val isVisible = !receipt?.photos.isNullOrEmpty()
        photoHeaderTextView.visibility = if (isVisible) View.VISIBLE else View.GONE

        separatorView.visibility = photoHeaderTextView.visibility
    }

    private fun reloadDataOnCouponsRecyclerView() {
        // Display flags are set before notifyDataSetChanged so the redraw uses them. A null
        // receipt shows an empty list.
        couponsListAdapter.showCouponStatus = true
        couponsListAdapter.showTrash = false
        couponsListAdapter.coupons = receipt?.coupons ?: listOf()
        couponsListAdapter.notifyDataSetChanged()
    }

    /**
     * Stored as a val so register and unregister receive the same instance. Each receipt event
     * triggers a full reloadData.
     */
    private val onReceiptsUpdate: () -> Unit = {
        log("onReceiptsUpdate event fired!")
        reloadData()
    }

}

/**
 * Prefixes debug messages with the class name under a fixed tag.
 */
internal fun GJReceiptDetailsActivity.log(message: String) {
    Log.d("GJReceiptDetailsActivity", "GJReceiptDetailsActivity> $message")
}

/**
 * Writes the message at error level under the same tag.
 */
internal fun GJReceiptDetailsActivity.error(message: String) {
    Log.e("GJReceiptDetailsActivity", message)
}

/**
 * Builds the diagnostic blob sent as kAdditionalInfo. It contains the receipt request map plus the
 * last initialisation try time, the retry count, each coupon's last update time and the user
 * agent. That JSON is followed by the modified date and the error message and code, then
 * compressed and Base64-encoded.
 */
internal val GJReceipt.additionalInfo: String get() {
    val parameters = this.asRequest.toMap
    parameters.add("last_try_GJReceiptInitialisationUseCase_timestamp", GJReceiptInitialisationUseCaseStats.getLatestTryTimeStamp(localId).getAsTimestampToFormattedUTCWithUTCTimezone())
    parameters.add("retry_for_signature", GJReceiptInitialisationUseCaseStats.count(localId))
    // Coupons are keyed by id, so if two share an id, toMap keeps the later one's timestamp.
    parameters.add("coupon_timestamp", coupons.map { it.id to it.lastUpdateTimestamp.getAsTimestampToFormattedUTCWithUTCTimezone() }.toMap())
    parameters.add("user_agent", GJNetworkHeaders.userAgent)
    return "${parameters.json} ${GJTimeUtils.UTCDateFormatterWithUTCTimezone.format(modified)} ${error?.message} (${error?.code})".getCompressedBase64String()
}

/**
 * Multiplying by 1000L widens to Long before scaling, so large second counts such as 1_700_000_000
 * become 1_700_000_000_000 milliseconds without Int overflow.
 */
private fun Int.getAsTimestampToFormattedUTCWithUTCTimezone(): String? {
    return GJTimeUtils.UTCDateFormatterWithUTCTimezone.safeFormat(
        Date(this * 1000L) // the timestamp is in seconds
    )
}
