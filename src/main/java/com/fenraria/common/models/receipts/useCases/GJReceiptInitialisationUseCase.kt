package com.fenraria.common.models.receipts.useCases

import android.content.Context

import com.fenraria.common.GJEnvironment
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.photos.GJPhoto
import com.fenraria.common.models.photos.GJReceiptPhoto
import com.fenraria.common.models.receipts.Error
import com.fenraria.common.models.receipts.GJBaseReceipt
import com.fenraria.common.models.receipts.GJInitialisableReceipt
import com.fenraria.common.models.receipts.GJInitialisedReceipt
import com.fenraria.common.models.receipts.GJRemoteId
import com.fenraria.common.models.receipts.asRequest
import com.fenraria.common.network.extensions.safeIsSuccessful
import com.fenraria.common.network.requests.GJInitializeReceiptRequest
import com.fenraria.common.network.responses.GJErrorResponse
import com.fenraria.common.network.responses.ReceiptInitializationResponse
import com.fenraria.common.useCase.GJSuspendableUseCase

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * This UseCase is designed to initialise receipts on the server so that it can accept the photos to be uploaded.
 */
class GJReceiptInitialisationUseCase(val initialisableReceipt: GJInitialisableReceipt) : GJSuspendableUseCase() {
    private val photos: List<GJReceiptPhoto>
        get() = initialisableReceipt.photos

    var isCompleted = false
        private set(value) {
            // Once completed, the flag never goes back to false; later attempts to clear it are
            // ignored.
            if (field && !value) return
            field = value
        }

    /**
     * Determines whether this Receipt was initialised by [execute].
     * Meaning that it completed without errors and received a valid remote id from the API call.
     */
    override val isSuccessful: Boolean get() = isCompleted && receiptError === null && initialisedReceipt != null && (remoteId?.isIdValid ?: false)

    /**
     * In case of BLOCKED error, the [unblockedReceipt] will be present.
     * It means the API service couldn't initialise the receipt because of blocked coupons,
     * so this is a copy of the original receipt whose coupon list includes ONLY the UNBLOCKED ones.
     */
    var unblockedReceipt: GJInitialisableReceipt? = null
        private set
    var receiptError: Error? = null
        private set

    /**
     * The Receipt object with a valid id for the server.
     * If [isSuccessful] = true,
     * the given {@code initialisableReceipt} will be returned,
     * but now it will hold a valid reference on the server side
     * and the required number of preauthorized URLs where to send the photos.
     */
    var initialisedReceipt: GJInitialisedReceipt? = null
        private set

    val uniqueTag: String get() = initialisableReceipt.localId
    val localId: String get() = initialisableReceipt.localId

    var remoteId: GJRemoteId? = null
        private set

    override suspend fun execute(context: Context?) {
        // All work runs on the Default dispatcher, not on the caller's thread.
        withContext(Dispatchers.Default) {
            log("START")

            if (!this@GJReceiptInitialisationUseCase.isInputValid(photos, initialisableReceipt.shopId)) {
                error("FAIL.")
                // Invalid input still completes the use case. With remoteId null, isSuccessful
                // stays false.
                this@GJReceiptInitialisationUseCase.isCompleted = true
                return@withContext
            }

            // shortcut.. Return is already initialised!
            if (!initialisableReceipt.isInitialisationNeeded) {
                // Relies on a receipt that needs no initialisation already holding a remote id.
                // The !! below throws otherwise.
                error("The receipt (with id: ${initialisableReceipt.remoteId?.stringValue ?: "NO_REMOTE_ID"}) is already initialized.")

                // Update the status.
                val initialisedReceipt = GJInitialisedReceipt(
                        initialisableReceipt,
                        initialisableReceipt.remoteId!!,
                        initialisableReceipt.preauthorizedUrls.map { it.toString() })

                this@GJReceiptInitialisationUseCase.initialisedReceipt = initialisedReceipt
                this@GJReceiptInitialisationUseCase.isCompleted = true

                return@withContext
            }

            log("The receipt requires initialization on the server. Going to call relative API call.")
            log("Waiting for the response from server...")

            // The attempt is counted per local id before the request is sent, so calls that throw
            // are counted as well.
            GJReceiptInitialisationUseCaseStats.increase(initialisableReceipt.localId)
            val initialisableRequestBody: GJInitializeReceiptRequest = initialisableReceipt.asRequest

            // Get the Receipt from API.
            val receiptService = GJEnvironment.receiptService
            // Any exception thrown by the service call, other than cancellation, becomes a null
            // response. It is then handled like a reply with no receipt.
            val response = runCatching {
                receiptService.initializeReceipt(initialisableRequestBody)
            }.onFailure { if (it is CancellationException) throw it }.getOrNull()
            // Only an explicit false result builds an API error. Any other value leaves error
            // null, and the failure is then judged by the missing remote id.
            val error = when (response.safeIsSuccessful) {
                false -> GJErrorResponse(response).also { error("error from API: \"${it.messageByPriority}\"") }
                else -> null
            }
            // A missing body gives a null receipt and an empty URL map, which leads to the failure
            // branch below.
            val receipt: GJBaseReceipt? = response?.body()?.receipt
            val preauthorizedUrls: Map<String, String> = response?.body()?.preauthorizedUrls ?: emptyMap()

            // FAILED INITIALISATION
            if (receipt?.remoteId == null) {
                // 517: some of the coupons are blocked.
                if (response?.code() == Error.ACTION_REQUIRED_COUPONS) {
                    // Only "coupon_id" entries that are Strings are collected. Other or missing
                    // entries are skipped, and no blocked list means every coupon is kept.
                    val coupons = error?.map?.let { ReceiptInitializationResponse(it) }?.blockedBy?.flatMap { listOfNotNull(it["coupon_id"] as? String) }
                        .orEmpty()
                    val unblockedCoupons = this@GJReceiptInitialisationUseCase.initialisableReceipt.coupons
                        .filter { it.couponId !in coupons }

                    // Build the unblockedReceipt.
                    val unblockedReceiptMap = this@GJReceiptInitialisationUseCase.initialisableReceipt.toMap.apply { this["coupons"] = unblockedCoupons.map { it.toMap } }
                    // The new receipt is the original map with its "coupons" entry replaced by the
                    // coupons not listed as blocked.
                    unblockedReceipt = GJInitialisableReceipt(unblockedReceiptMap)
                }
                error("Receipt initialization NOT completed because the remoteId is NULL.")
                // An error sent by the server is preferred. Otherwise one is built from the HTTP
                // code, or 600 when there was no response, and from the API message, or "API".
                receiptError = receipt?.error ?: Error.from(GJMap.withKeyValue(
                        "code", response?.code() ?: 600)
                        .add("message", error?.messageByPriority ?: "API"))

                error("FAIL.")
                this@GJReceiptInitialisationUseCase.isCompleted = true

                return@withContext
            }

            remoteId = receipt.remoteId

            // Checks that the number of photos returned by the api corresponds to the number of photos to upload
            if (initialisableReceipt.photosToUpload.count() != preauthorizedUrls.count()) {
                // Only the counts are compared, not the names. A URL key that matches no photo
                // name is not caught here.
                error("Receipt initialization NOT completed because not enough preauthorizedUrls were provided.")
                receiptError = receipt.error
                error("FAIL.")
                this@GJReceiptInitialisationUseCase.isCompleted = true

                return@withContext
            }

            // Initialise the Receipt with the given preauthorized urls.
            val initialisedReceipt = GJInitialisedReceipt(
                    initialisableReceipt,
                    remoteId!!,
                    preauthorizedUrls.map { it.toString() })

            // Associate the correct preauthorized URL to each one of the INITIALIZED photo.
            // Let's use the name without extension.
            initialisedReceipt.photosToUpload.indices.associateWith { initialisedReceipt.photosToUpload[it].fileNameWithoutExtension.toString() }
                .forEach { (index: Int, photoName: String) ->
                    initialisedReceipt.photosToUpload[index].preauthorizedUrl = preauthorizedUrls[photoName]
                }
            // Each photo takes the URL keyed by its file name without extension. A photo with no
            // matching key gets a null URL.
            this@GJReceiptInitialisationUseCase.initialisedReceipt = initialisedReceipt
            success("$initialisedReceipt initialization DONE!")
            this@GJReceiptInitialisationUseCase.isCompleted = true
        }
    }

    private fun isInputValid(photos: Collection<GJPhoto>?, shopId: Long?): Boolean {

        // A shop id of 0 is rejected, a missing one is accepted.
        return if (shopId != null && shopId == 0L) {
            error("The provided shop is NULL.")
            false
        } else if (photos.isNullOrEmpty()) {
            error("Not enough pictures provided.")
            false
        } else if (initialisableReceipt.coupons.isEmpty()) {
            error("Not enough Coupons provided.")
            false
        } else if (initialisableReceipt.localId == GJBaseReceipt.noLocalId) {
            error("The given receipt has not a valid local id.")
            false
        } else if (!initialisableReceipt.isInitialisable) {
            error("The given receipt has to be initialisable.")
            false
        } else {
            true
        }
    }
}
