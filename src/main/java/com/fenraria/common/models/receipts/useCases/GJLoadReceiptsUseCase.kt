/*
 * Synchronizes receipts from a remote receipt service into the local collection store. execute
 * reads a stored last-update date from SharedPreferences and fetches every page of receipts
 * through getReceiptFromServer. It merges them with the local receipts in mergedReceipts and
 * writes the result through GJCollectionsManager. Only after a successful write, or when nothing
 * needs writing, does it store the newest modified date, which bounds the next request. The
 * companion's logoutUseCase removes that stored date, and isSuccessful reports the outcome of the
 * latest run.
 */
package com.fenraria.common.models.receipts.useCases

import android.content.Context
import android.content.SharedPreferences

import com.fenraria.common.GJEnvironment
import com.fenraria.common.models.photos.mergingWith
import com.fenraria.common.models.receipts.GJReceipt
import com.fenraria.common.models.receipts.suspendableAllSequence
import com.fenraria.common.models.persistence.GJCollectionsManager
import com.fenraria.common.useCase.GJSuspendableUseCase
import com.fenraria.common.utils.GJLogger
import com.fenraria.common.utils.GJTimeUtils
import com.fenraria.common.utils.safeFormat
import com.fenraria.common.utils.getSimpleNameObjectString

import java.util.Date

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("UNCHECKED_CAST")
open class GJLoadReceiptsUseCase(private val reason: String) : GJSuspendableUseCase() {
    /**
     * Set true on the two "up-to-date" paths and to the write result otherwise; the early error
     * returns leave whatever value it already had.
     */
    private var mIsSuccessful = false

    companion object {
        /**
         * Inside the companion, this is the companion object, so the file is named after its
         * class; the getter, the setter and logoutUseCase all read and write that one file.
         */
        private fun sharedPreferencesFrom(context: Context): SharedPreferences = context.getSharedPreferences(
            this::class.java.simpleName,
            Context.MODE_PRIVATE
        )

        private const val kLastReceiptsUpdate = "kLastReceiptsUpdate"

        internal fun getLastReceiptsUpdate(context: Context): Date? {
            val timeMillis = sharedPreferencesFrom(context).getLong(kLastReceiptsUpdate, 0)
            // A missing key defaults to 0, so 0 and 1 both give null; a stored 1000 gives
            // Date(1000).
            return if (timeMillis > 1) Date(timeMillis) else null
        }

        internal fun setLastReceiptsUpdate(context: Context, value: Date?) {
            // A date with time at or before the epoch (0 or less) is dropped as well, keeping the
            // previous value.
            if (value != null && value.time > 0) {
                sharedPreferencesFrom(context).edit().putLong(kLastReceiptsUpdate, value.time).apply()
            }
        }

        /**
         * A getter, so each access builds a fresh object whose success flag starts false.
         */
        val logoutUseCase: GJSuspendableUseCase
            get() = object : GJSuspendableUseCase() {
                private var nIsSuccessful = false
                override val isSuccessful: Boolean get() = nIsSuccessful

                override suspend fun execute(context: Context?) {
                    if (context == null) {
                        GJLogger.errorInOperationOn(GJReceipt::class.java,
                            this@Companion::class.java,
                            "A ${Context::class.java.simpleName} object which is " +
                                    "an ${GJLoadReceiptsUseCase::class.java.simpleName}.logoutUseCase is required. END")
                        return
                    }

                    // The setter keeps the stored date on null, so the date is removed here.
                    sharedPreferencesFrom(context).edit().remove(kLastReceiptsUpdate).apply()
                    nIsSuccessful = true
                }
            }
    }

    override val isSuccessful: Boolean get() = mIsSuccessful

    override suspend fun execute(context: Context?) {
        withContext(Dispatchers.Default) {
            // Local receipts are read before the context is checked, so this read also happens on
            // a null context.
            val localReceipts = GJReceipt.suspendableAllSequence()

            if (context == null) {
                error(
                    "This useCase execution requires a non-NULL " + Context::class.java.getSimpleNameObjectString())
                return@withContext
            }

            val lastUpdate = getLastReceiptsUpdate(context)
            val serverReceipts: Collection<GJReceipt>?

            val dateStr = GJTimeUtils.UTCDateFormatterWithUTCTimezone.safeFormat(lastUpdate)
            log { "Going to get receipt from server (last_update: ${dateStr ?: "NULL"})." }

            // A failed request gives null, and the run fails without touching the cache.
            serverReceipts = getReceiptFromServer(dateStr)

            if (serverReceipts == null) {
                error("The receipts could not be got from server. END.")
                return@withContext
            }

            if (serverReceipts.isEmpty()) {
                success("No receipts got from server. The local cache is up-to-date! END.")
                mIsSuccessful = true
                return@withContext
            }

            // The newest modified date among the fetched receipts is sent as last_update on the
            // next run, once they stand in the local cache.
            val lastReceiptUpdate = serverReceipts.map { it.modified }.sortedBy { it }.last()

            log("Got ${serverReceipts.size} receipts from server")

            // Converting to a set drops local receipts that are equal to one another before they
            // are keyed by localId.
            val receiptsToCreateOrUpdate = mergedReceipts(localReceipts.toSet(), serverReceipts)

            // The fetched range is already reflected locally, so the date still advances and the
            // same receipts are not requested again.
            if (receiptsToCreateOrUpdate.isEmpty()) {
                setLastReceiptsUpdate(context, lastReceiptUpdate)
                success("Empty merged receipts, the local cache is up-to-date! END.")
                mIsSuccessful = true
                return@withContext
            }

            log("Going to insert in local cache ${receiptsToCreateOrUpdate.size} receipts")
            val receiptUpdateAndCreationSuccessful = GJCollectionsManager.suspendableCreateOrUpdate(receiptsToCreateOrUpdate)
            // The date advances only after a successful write, so a failed write leaves it
            // unchanged and the same range is requested on the next run.
            if (receiptUpdateAndCreationSuccessful) {
                setLastReceiptsUpdate(context, lastReceiptUpdate)
                success("New ${receiptsToCreateOrUpdate.size} GJReceipt objects inserted in local DB. END.")
                // Listeners are notified only when something was actually written.
                GJReceipt.eventsDispatcher.dispatchEventNowAsync()
            } else {
                error("New GJReceipt objects NOT inserted in the DB")
            }

            mIsSuccessful = receiptUpdateAndCreationSuccessful
        }
    }


    /**
     * Each recursive call fetches the page at cursor and carries the receipts gathered so far. For
     * example, a first page of 2 with more pages continues at endCursor, and a final page of 3 is
     * combined with those 2.
     */
    private suspend fun getReceiptFromServer(lastUpdate: String?,
                                             cursor: Int? = null,
                                             otherReceipts: Collection<GJReceipt> = setOf()): Collection<GJReceipt>? {
        val receiptService = GJEnvironment.receiptService
        // A failed page gives null for the whole run, so no partial result passes as complete.
        val response = try {
            receiptService.getReceipts(reason, lastUpdate, cursor)
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation stops the run instead of being treated as a
            // failed request.
            throw e
        } catch (ignored: Throwable) {
            null
        }

        // A response with no body also fails the whole fetch.
        val body = response?.body() ?: return null

        // Follow the pages recursively, accumulating the receipts already fetched
        if (body.hasMorePages == true) {
            val receipts = (body.receipts ?: setOf()) + otherReceipts
            return getReceiptFromServer(lastUpdate, body.endCursor, receipts)
        }
        return (body.receipts ?: setOf()) + otherReceipts
    }

    @Suppress("CAST_NEVER_SUCCEEDS")
    protected fun mergedReceipts(mLocalReceipts: Collection<GJReceipt>?, serverReceipts: Collection<GJReceipt>): Map<String, GJReceipt> {
        if (mLocalReceipts.isNullOrEmpty()) {
            // With no local receipts, every server receipt is kept; if two share a localId,
            // associateBy keeps the later one.
            return serverReceipts.associateBy { it.localId }
        }

        val localDictionary = mLocalReceipts.associateBy { it.localId }
        val receiptsToCreateOrUpdate = localDictionary.toMutableMap()

        serverReceipts.forEach { serverReceipt ->
            val serverReceiptLocalId = serverReceipt.localId
            val localReceipt: GJReceipt? = localDictionary[serverReceiptLocalId]

            val localNotUploadedReceiptsPhoto = localReceipt?.photos?.filter { !it.isUploaded }

            // A merge happens only when the local copy still has photos whose isUploaded is false;
            // otherwise the server copy is taken as it is.
            if (localReceipt != null &&
                !localNotUploadedReceiptsPhoto.isNullOrEmpty()) {
                log("$serverReceipt has to be merged with the local version (${localReceipt.localId})")

                val mergedPhotos = localNotUploadedReceiptsPhoto.mergingWith(serverReceipt.photos)

                // The new receipt is built from the server map, with its photos replaced by the
                // merged list, signature set to the local localId and the error key dropped.
                val mergedReceipt = GJReceipt(serverReceipt.toMap
                        .add("photos", mergedPhotos.map { it.toMap }).add("signature", localReceipt.localId)
                        .apply {
                            remove("error")
                        })

                receiptsToCreateOrUpdate[serverReceipt.localId] = mergedReceipt
            } else {
                log("Got $serverReceipt from server and doesn't need a merge")
                // When localReceipt is null, the comparison is false, so a receipt new to this
                // device is added.
                if (serverReceipt == localReceipt) {
                    log("it equals to its local image")
                    receiptsToCreateOrUpdate.remove(serverReceipt.localId)
                } else {
                    log("it is DIFFERENT from its local image")
                    receiptsToCreateOrUpdate[serverReceipt.localId] = serverReceipt
                }
            }
        }


        return receiptsToCreateOrUpdate
    }

}
