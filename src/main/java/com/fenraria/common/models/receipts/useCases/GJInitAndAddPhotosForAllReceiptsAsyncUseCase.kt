/*
 * Runs the whole receipt sync in two stages: first it initialises every receipt waiting for
 * initialisation, then it uploads the pending photos of every receipt that has photos to add. A
 * weak reference in the companion lets only one instance run at a time, and a second instance that
 * starts while the first is unfinished marks itself completed and does nothing. Stage one stores
 * each initialised receipt, clears or records its error and loads its coupons. Stage two runs
 * GJAddReceiptPhotosUseCase for each receipt, passing a callback that saves every intermediate
 * receipt. After a successful upload, stage two reloads the receipt and deletes its local files.
 * The outcome of each stage is kept in its own flag, and isSuccessful combines both with
 * completion.
 */
package com.fenraria.common.models.receipts.useCases

import com.fenraria.common.models.receipts.GJReceipt
import com.fenraria.common.utils.GJLogger
import android.content.Context
import com.fenraria.common.GJEnvironment
import com.fenraria.common.models.common.maps.asSingleton
import com.fenraria.common.models.coupons.useCases.GJLoadCouponsUseCase
import com.fenraria.common.models.coupons.useCases.GJLoadReceiptCouponsUseCase
import com.fenraria.common.models.persistence.GJCollectionsManager
import com.fenraria.common.models.persistence.doAND
import com.fenraria.common.models.receipts.Error
import com.fenraria.common.models.receipts.GJInitialisableReceipt
import com.fenraria.common.models.receipts.GJInitialisedReceipt
import com.fenraria.common.models.receipts.createOrUpdate
import com.fenraria.common.models.receipts.suspendableAllToInitialise
import com.fenraria.common.models.receipts.suspendableAllWithPhotosToAdd
import com.fenraria.common.useCase.GJSuspendableUseCase
import com.fenraria.common.utils.pmap
import com.fenraria.common.utils.toSingularOrPlural
import java.lang.ref.WeakReference
import java.util.Collections
import kotlinx.coroutines.withContext

/**
 * All helpers log under GJReceipt with this use case's runtime class as the source.
 */
internal fun GJInitAndAddPhotosForAllReceiptsAsyncUseCase.log(message: String) = GJLogger.logOperationOn(GJReceipt::class.java, javaClass, message)
internal fun GJInitAndAddPhotosForAllReceiptsAsyncUseCase.error(message: String) = GJLogger.errorInOperationOn(GJReceipt::class.java, javaClass, message)
private fun GJInitAndAddPhotosForAllReceiptsAsyncUseCase.success(message: String) = GJLogger.successInOperationOn(GJReceipt::class.java, javaClass, message)
internal fun GJInitAndAddPhotosForAllReceiptsAsyncUseCase.warning(message: String) = GJLogger.warningInOperationOn(GJReceipt::class.java, javaClass, message)

class GJInitAndAddPhotosForAllReceiptsAsyncUseCase: GJSuspendableUseCase() {

    companion object {

        /**
         * The setter refuses any new value, null included, while the instance it holds has not
         * completed, so the running instance must call setCompleted(true) before clearing it.
         */
        private var ongoingUseCaseObject: WeakReference<GJInitAndAddPhotosForAllReceiptsAsyncUseCase>? = null
            set(value) {
                val defaultMessage = "Avoided the override of ${this::class.simpleName}.ongoingUseCaseObject"
                if (!isTheOldValueCompleted) {
                    GJLogger.errorInOperationOn(GJReceipt::class.java, this.javaClass, defaultMessage + ", because the it can be updated only when the oldValue is NULL or completed")
                    return
                }
                field = value
                GJLogger.logOperationOn(GJReceipt::class.java, this.javaClass, "Completed GJInitAndAddPhotosForAllReceiptAsyncUseCase.ongoingUseCaseObject override")
            }

        /**
         * True when nothing is held or the held instance has been garbage collected, so a lost run
         * does not block later ones.
         */
        private val isTheOldValueCompleted: Boolean
            get() = ongoingUseCaseObject?.get()?.isCompleted ?: true
    }

    //region Models
    private var completed = false
    // Both flags start true so that a skipped stage does not turn isSuccessful false; each is
    // overwritten with the AND of its stage's results.
    private var receiptsInitialisationOverAllSuccess = true
    private var receiptsPhotosAdditionOverAllSuccess = true
    // Synchronised because entries are added from the per-receipt lambdas run by pmap.
    private val receiptsInitialisationErrorList: MutableSet<Error> = Collections.synchronizedSet(mutableSetOf())
    private val unblockedReceiptList: MutableList<GJInitialisableReceipt> = Collections.synchronizedList(mutableListOf())

    // Saves each receipt version under its localId as uploads progress; a failed save is only
    // logged and does not change the outcome.
    private val onReceiptUpdate: (suspend (GJInitialisedReceipt) -> Unit) = {receipt ->
        val newReceiptOrNull = Collections.singletonMap(receipt.localId, receipt).let { GJCollectionsManager.suspendableCreateOrUpdate(it) }
        if (!newReceiptOrNull) {
            this@GJInitAndAddPhotosForAllReceiptsAsyncUseCase.error("The update of $receipt has FAILED")
        } else {
            this@GJInitAndAddPhotosForAllReceiptsAsyncUseCase.log("Updated $receipt")
        }
    }
    //endregion

    //region Getters
    val unblockedReceipts: List<GJInitialisableReceipt>
        get() = unblockedReceiptList

    // Error codes that require an action
    val errorsAreActionRequired: Boolean
        get() = receiptsInitialisationErrorList.map { it.code }.any {
            // True when any recorded initialisation error has one of the two action-required
            // coupon codes; with no errors it is false.
            setOf(Error.ACTION_REQUIRED_COUPONS, Error.ACTION_REQUIRED_COUPON_ALREADY_USED).contains(it)
        }
    // Set only at the end of the run, or at once for a refused duplicate, and never reset.
    val isCompleted: Boolean
        get() = completed
    //endregion

    //region Setters
    private fun setCompleted(value: Boolean) {
        // Passing false is ignored, so completion can only move from false to true.
        if (!value) {
            return
        }
        completed = value
    }
    //endregion

    //region GJSuspendableUseCase
    override val isSuccessful: Boolean
        get() = completed && receiptsInitialisationOverAllSuccess && receiptsPhotosAdditionOverAllSuccess

    override suspend fun execute(context: Context?) {
        withContext(preferredDispatcher) {
            // If another instance is still running, the setter refuses this assignment, and the
            // check below then finds a different instance stored.
            ongoingUseCaseObject = WeakReference(this@GJInitAndAddPhotosForAllReceiptsAsyncUseCase)

            // A different stored instance means this run must stop; it is marked completed so
            // isSuccessful stays false only because of the overall success flags, and the
            // registered run is left alone.
            val gjInitAndAddPhotosForAllReceiptsAsyncUseCaseAlreadyExecuting = ongoingUseCaseObject?.get() != this@GJInitAndAddPhotosForAllReceiptsAsyncUseCase
            if (gjInitAndAddPhotosForAllReceiptsAsyncUseCaseAlreadyExecuting) {
                error("${GJInitAndAddPhotosForAllReceiptsAsyncUseCase::class.simpleName} is ongoing. It's allowed just one at the same time.")
                setCompleted(true)
                return@withContext
            }

            this@GJInitAndAddPhotosForAllReceiptsAsyncUseCase.log("1) Calling receipts initialisation for all receipts to init")
            // Converting to a set drops duplicate receipts so no receipt is initialised twice in
            // one run.
            val gjInitialisableReceipts = GJReceipt.suspendableAllToInitialise().toSet()
            if (gjInitialisableReceipts.isEmpty()) {
                this@GJInitAndAddPhotosForAllReceiptsAsyncUseCase.log("No GJInitialisableReceipt to init")
                // With nothing to initialise, the run goes straight to the photo stage, which also
                // completes the run and releases the slot.
                this@GJInitAndAddPhotosForAllReceiptsAsyncUseCase.sendAllReceiptsPhotos()
                return@withContext
            }
            this@GJInitAndAddPhotosForAllReceiptsAsyncUseCase.log("${gjInitialisableReceipts.size} pending receipts found. Going to send them...")
            val receiptsInitialisationUseCases = gjInitialisableReceipts.map { GJReceiptInitialisationUseCase(initialisableReceipt = it) }
            // Every receipt is tried even when others fail; the stage succeeds only if each use
            // case succeeds, as combined by doAND.
            receiptsInitialisationOverAllSuccess = receiptsInitialisationUseCases.pmap { useCase ->
                useCase.execute()
                log("${useCase.initialisableReceipt} init ${if (useCase.isSuccessful) "COMPLETED" else "FAILED"}")

                //SUCCESS
                if (useCase.isSuccessful) {
                    //Create or update
                    val receiptCreatedOrUpdated = GJReceipt.createOrUpdate(useCase.initialisedReceipt?.asSingleton)
                    if (receiptCreatedOrUpdated) {
                        log("Marked ${useCase.remoteId?.stringValue} as remote id to ${useCase.localId}.")
                    } else {
                        error("Not Marked ${useCase.remoteId?.stringValue ?: "NO_REMOTE_ID"} as remote id to ${useCase.localId}.")
                    }
                    //Update initialisation error
                    GJReceipt.deleteErrorForReceiptWithLocalId(useCase.localId)

                    //COUPONS
                    val useCaseLoadCoupons = GJLoadReceiptCouponsUseCase(receipt = useCase.initialisedReceipt, receiptReason = GJLoadCouponsUseCase.Companion.Reason.ReceiptInitOrAddition)
                    // Coupons are loaded right after initialisation, with the
                    // receipt-initialisation reason.
                    useCaseLoadCoupons.execute(context)

                    //FAILS
                } else {
                    //Update initialisation error
                    val initialisationErrorStoredSuccessfully = GJReceipt.updateErrorForReceiptWithLocalId(useCase.localId, useCase.receiptError)
                    useCase.receiptError?.let { receiptsInitialisationErrorList.add(it) }
                    useCase.unblockedReceipt?.let { unblockedReceiptList.add(it) }
                    if (initialisationErrorStoredSuccessfully) {
                        log("Added error entry for receipt with ${useCase.localId} as local id.")
                    } else {
                        error("NOT added error entry for receipt with ${useCase.localId} as local id.")
                    }
                }
                return@pmap useCase.isSuccessful
            }.doAND()
            log("All GJInitialisableReceipt are initialised (or tried, at least)")

            this@GJInitAndAddPhotosForAllReceiptsAsyncUseCase.sendAllReceiptsPhotos()
        }
    }
    //endregion

    //region Methods
    private suspend fun sendAllReceiptsPhotos(): Boolean {

        log("2) Calling receipts with GJPhoto to add")

        // The receipts are read after stage one, so receipts initialised just now are included
        // when they have photos to add.
        val receiptsWithPhotosToAdd = GJReceipt.suspendableAllWithPhotosToAdd().toSet()
        if (receiptsWithPhotosToAdd.isEmpty()) {
            receiptsPhotosAdditionOverAllSuccess = true
            log("No receipts with photo to add")
            // Completion is set before the slot is cleared because the setter refuses null while
            // this instance is not completed.
            this@GJInitAndAddPhotosForAllReceiptsAsyncUseCase.setCompleted(true)
            ongoingUseCaseObject = null
            return true
        }
        log("Going to \"add photos\" for ${receiptsWithPhotosToAdd.size.toSingularOrPlural("receipt")}")
        receiptsPhotosAdditionOverAllSuccess = receiptsWithPhotosToAdd
            .map {
                // Receipts that cannot be converted, which the log message blames on a missing
                // remote id, are logged, mapped to null and dropped by the filterNotNull below.
                val convertedOrNull = it.getToInitialisedReceiptOrNull()
                convertedOrNull ?: error("$it cannot be converted to a GJInitialisedReceipt object because, it has NOT the remote id property.")
                return@map convertedOrNull
            }
            .filterNotNull()
            .pmap { GJAddReceiptPhotosUseCase(initialisedReceipt = it, onReceiptUpdate = onReceiptUpdate) }
            .pmap { it.chainableExecute() }
            .filterIsInstance<GJAddReceiptPhotosUseCase>()
            .pmap {

                // A failed receipt keeps its local photos so a later run can upload them again.
                if (!it.isSuccessful) {
                    warning("The photos for ${it.updatedReceipt} are kept locally because an error happened when it was tried to send them")
                    return@pmap it.isSuccessful
                } else {
                    // Only after a full success is the receipt reloaded from the server and its
                    // local photo files deleted; a failed deletion is only logged.
                    val updatedReceiptFromServer = GJLoadReceiptUseCase(reason = "receipt init and all photos are added", remoteId = it.updatedReceipt.remoteId)
                    updatedReceiptFromServer.execute()

                    val receiptPhotosDeleted = GJEnvironment.photoDataSource.suspendableDeletePhotosWithFileNameWithoutExtensionsFrom(it.updatedReceipt.photos.mapNotNull { photo -> photo.fileNameWithoutExtension })
                    if (receiptPhotosDeleted) {
                        log("Deleted local photos for ${it.updatedReceipt}")
                    } else {
                        error("The deletion of ${it.updatedReceipt} from file system has FAILED.")
                    }

                    return@pmap it.isSuccessful
                }
            }.doAND()
        // The method always returns true; the photo stage's outcome is held in
        // receiptsPhotosAdditionOverAllSuccess, and the order of completion then clearing is
        // required by the setter.
        this@GJInitAndAddPhotosForAllReceiptsAsyncUseCase.setCompleted(true)
        ongoingUseCaseObject = null
        return true
    }
    //endregion
}
