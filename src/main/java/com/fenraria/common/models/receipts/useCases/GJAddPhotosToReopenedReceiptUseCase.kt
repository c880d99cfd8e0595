/*
 * Uploads the new photos of a receipt whose status is Reopened, which takes three stages. First it
 * sends the server the file names of all of the receipt's photos. Then it puts the returned
 * preauthorized URLs on the photos to upload. Last it passes the receipt to
 * GJAddReceiptPhotosUseCase, which uploads the photos and stores each change through the callback
 * given here. Only when that chained use case succeeds does it reload the receipt from the server
 * and delete the local photo files; isSuccessful is true only when that final stage is reached.
 */
package com.fenraria.common.models.receipts.useCases

import android.content.Context

import com.fenraria.common.GJEnvironment
import com.fenraria.common.models.persistence.GJCollectionsManager
import com.fenraria.common.models.receipts.GJInitialisedReceipt
import com.fenraria.common.models.receipts.GJReceipt
import com.fenraria.common.models.receipts.Status
import com.fenraria.common.network.extensions.safeIsSuccessful
import com.fenraria.common.network.requests.GJUpdateReceiptRequest
import com.fenraria.common.network.responses.GJErrorResponse
import com.fenraria.common.useCase.GJSuspendableUseCase
import com.fenraria.common.utils.GJLogger
import kotlinx.coroutines.CancellationException

/**
 * The given receipt is read and its photos to upload are changed during execute, so callers should
 * read the result from updatedReceipt.
 */
class GJAddPhotosToReopenedReceiptUseCase(private val initialisedReceipt: GJInitialisedReceipt) : GJSuspendableUseCase() {
    private var mIsSuccessful = false
    override val isSuccessful: Boolean
        get() = mIsSuccessful

    /**
     * Starts as a clone so it has a value even when execute stops early; after a successful update
     * call it is replaced by the receipt passed in.
     */
    var updatedReceipt: GJInitialisedReceipt = initialisedReceipt.clone()
        private set

    override suspend fun execute(context: Context?) {
        log("START")

        // Any status other than Reopened stops here, and isSuccessful stays false because
        // mIsSuccessful keeps its initial value.
        if (initialisedReceipt.status != Status.Reopened) {
            error("The receipt (with id: ${initialisedReceipt.remoteId?.stringValue ?: "NO_REMOTE_ID"}) is NOT reopened.")
            return
        }

        val receiptService = GJEnvironment.receiptService
        // A thrown call, other than cancellation, becomes a null response, which the success check
        // below treats as failure.
        // A missing remoteId is sent as -1.
        val response = runCatching {
            // The request lists the file name without extension of every photo on the receipt;
            // photos whose name is null are left out of it.
            receiptService.updateReceipt(
                initialisedReceipt.remoteId?.value ?: -1L,
                GJUpdateReceiptRequest(initialisedReceipt.photos.mapNotNull { it.fileNameWithoutExtension?.toString() })
            )
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()

        // safeIsSuccessful is read on a nullable response, so a call that threw and became null
        // fails here in the same way as an error reply.
        if (!response.safeIsSuccessful) {
            error("error from API: \"${GJErrorResponse(response).messageByPriority}\"")
            mIsSuccessful = false
            return
        }

        // A missing body or map gives an empty map, so every photo to upload gets a null URL.
        val preauthorizedUrls = response?.body()?.preauthorizedUrls ?: emptyMap()
        for (i in initialisedReceipt.photosToUpload.indices) {
            // The URL is looked up by file name without extension, so a photo "abc" receives
            // preauthorizedUrls["abc"], or null when the server gave no entry for it.
            initialisedReceipt.photosToUpload[i].preauthorizedUrl = preauthorizedUrls["${initialisedReceipt.photosToUpload[i].fileNameWithoutExtension}"]
        }

        updatedReceipt = initialisedReceipt
        success("${initialisedReceipt} initialization DONE!")

        // The callback saves every intermediate receipt under its localId, so each photo marked as
        // uploaded is stored before the whole chain ends.
        val chainedExecute = GJAddReceiptPhotosUseCase(updatedReceipt, onReceiptUpdate = {
            val isUpdateSuccess = GJCollectionsManager.suspendableCreateOrUpdate(mapOf(it.localId to it))

            if (!isUpdateSuccess) error("The update of $isUpdateSuccess has FAILED") else log("Updated $isUpdateSuccess")
        }).chainableExecute()

        // If the chained upload fails, the local photo files are kept and mIsSuccessful stays
        // false, so a later run can try again.
        if (!chainedExecute.isSuccessful) {
            return
        }

        GJLoadReceiptUseCase(
            "receipt init and all photos are added",
            updatedReceipt.remoteId
        ).execute()

        // A failure to delete the local files is only logged; the run still counts as successful.
        val photosDeleted = GJEnvironment.photoDataSource.suspendableDeletePhotosWithFileNameWithoutExtensionsFrom(updatedReceipt.photos.mapNotNull { it.fileNameWithoutExtension })
        if (photosDeleted) {
            log("Deleted local photos for ${updatedReceipt}")
        } else {
            error("The deletion of ${updatedReceipt} from file system has FAILED.")
        }
        mIsSuccessful = true
    }
}

/**
 * Every log line is filed under GJReceipt with this use case's runtime class as the source.
 */
private fun GJAddPhotosToReopenedReceiptUseCase.log(message: String) = GJLogger.logOperationOn(GJReceipt::class.java, javaClass, message)
private fun GJAddPhotosToReopenedReceiptUseCase.error(message: String) = GJLogger.errorInOperationOn(GJReceipt::class.java, javaClass, message)
private fun GJAddPhotosToReopenedReceiptUseCase.success(message: String) = GJLogger.successInOperationOn(GJReceipt::class.java, javaClass, message)
private fun GJAddPhotosToReopenedReceiptUseCase.warning(message: String) = GJLogger.warningInOperationOn(GJReceipt::class.java, javaClass, message)
