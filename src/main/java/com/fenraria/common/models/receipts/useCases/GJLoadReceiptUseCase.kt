package com.fenraria.common.models.receipts.useCases

import android.content.Context
import com.fenraria.common.GJEnvironment
import com.fenraria.common.models.persistence.GJCollectionsManager
import com.fenraria.common.models.receipts.GJReceipt
import com.fenraria.common.models.receipts.GJRemoteId
import com.fenraria.common.models.receipts.Status
import com.fenraria.common.models.receipts.withRemoteId
import com.fenraria.common.utils.GJLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * This use case is used to load the updated state of the remote receipt, by means
 * of the given local remote id.
 * @param reason
 * The reason for which we are loading receipts.
 * @param remoteId
 * The remote id of a local receipt that we want to load from the server.
 */
class GJLoadReceiptUseCase(reason: String, val remoteId: GJRemoteId?) :
    GJLoadReceiptsUseCase(reason) {

    override var isSuccessful = false
        private set

    enum class Reason(val rawValue: String, val trackingString: String) {
        Notification("notification", "Notification"),
    }

    // region Private Properties

    private val validRemoteId: GJRemoteId?
        get() = if (remoteId != null && remoteId.isIdValid) {
            remoteId
        } else {
            null
        }

    // endregion Private Properties

    // region Public Methods

    override suspend fun execute(context: Context?) = withContext(Dispatchers.Default) {
        // Read the computed getter once into a local so the null check smart-casts it for the rest
        // of the block.
        val validRemoteId = validRemoteId
        if (validRemoteId == null) {
            // This is the private logging helper, not Kotlin's throwing error(), so execution
            // continues to the flag reset and return.
            error("The given remote id is not valid. END.")
            isSuccessful = false
            return@withContext
        }

        // A null result is dropped by setOfNotNull below, and then only the server receipt is
        // merged.
        val localReceipt = GJReceipt.withRemoteId(validRemoteId)

        // A null response, body or receipt along this chain ends the use case as unsuccessful.
        val serverReceipt =
            GJLookingForReceiptStatusRetrier(listOf(Status.Uploaded, Status.Accepted, Status.Rejected))
                .executeRequest {
                    GJEnvironment.receiptService.getReceipt(validRemoteId.value)
                }?.body()?.receipt

        if (serverReceipt == null) {
            error("No receipts got from server. END.")
            isSuccessful = false
            return@withContext
        }

        log("Got $serverReceipt from server")

        // We merge the new set of receipts with the local cache.
        val mergedReceipts = mergedReceipts(setOfNotNull(localReceipt), setOf(serverReceipt))
        if (mergedReceipts.isEmpty()) {
            success("Empty merged receipts, the local cache is up-to-date! END.")
            // isSuccessful is true only when rows were actually written, so an up-to-date cache
            // leaves it false.
            isSuccessful = false
            return@withContext
        }

        log("Going to insert in the merged receipt in the local cache")

        val insertSuccessful = GJCollectionsManager.suspendableCreateOrUpdate(mergedReceipts)
        if (insertSuccessful) {
            success("New ${mergedReceipts.size} GJReceipt objects inserted in local DB. END.")
            // Events are dispatched only after a successful write, so listeners see the stored
            // receipts.
            GJReceipt.eventsDispatcher.dispatchEventNowAsync()
        } else {
            error("New GJReceipt objects NOT inserted in the DB")
        }
        isSuccessful = insertSuccessful
    }

    // endregion Public Methods

    // region Utils Methods

    private fun error(message: String): GJLogger? {
        return GJLogger.errorInOperationOn(GJReceipt::class.java, this::class.java, message)
    }

    private fun success(message: String): GJLogger? {
        return GJLogger.successInOperationOn(GJReceipt::class.java, this::class.java, message)
    }

    private fun log(message: String): GJLogger? {
        // Every message gets the remote id appended, printed as "null" when absent.
        return GJLogger.logOperationOn(GJReceipt::class.java,
            this::class.java,
            "$message (${remoteId.toString()})")
    }

    private fun log(messageBlock: () -> String): GJLogger? {
        return GJLogger.logOperationOnWithBlock(
            GJReceipt::class.java,
            this::class.java,
            messageBlock)
    }

    // endregion Utils Methods
}
