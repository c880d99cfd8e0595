/*
 * Read helpers for stored receipts, each passing a query type, and sometimes a predicate, to
 * GJCollectionsManager.suspendableReadSequence. Most return the lazy sequence, but one collects to
 * a set and the id lookups return the first match. createOrUpdate writes receipts back, keyed by
 * local id.
 */
package com.fenraria.common.models.receipts

import com.fenraria.common.models.persistence.GJCollectionsManager
import com.fenraria.common.models.persistence.GJCollectionsManager.Query
import com.fenraria.common.models.persistence.toQuery

suspend fun GJReceipt.Companion.suspendableAllSequence() =
    GJCollectionsManager.suspendableReadSequence(clazz = GJReceipt::class.java)

suspend fun GJReceipt.Companion.suspendableAllAcceptedAndPaid() =
    GJCollectionsManager.suspendableReadSequence(
        clazz = GJReceipt::class.java,
        query = Query.Type.ReceiptsWhichAreAcceptedAndPaidReceipt.toQuery(),
    ).toSet()

suspend fun GJReceipt.Companion.suspendableAllToInitialise() =
    GJCollectionsManager.suspendableReadSequence(
        clazz = GJReceipt::class.java,
        query = Query.Type.ReceiptsWithNoRemoteId.toQuery(),
    ).filter {
        // A receipt with no error gives a null code here and is kept unless the non-retryable list
        // holds null.
        it.error?.code !in Error.nonRetryableErrors
    }

suspend fun GJReceipt.Companion.suspendableAllWithPhotosToAdd() =
    GJCollectionsManager.suspendableReadSequence(
        clazz = GJReceipt::class.java,
        query = Query.Type.ReceiptsWithRemoteId.toQuery(),
        filter = { receipt ->
            receipt.photos.any { !it.isUploaded }
        }
    )

/**
 * A null id skips the query and returns null.
 */
suspend fun GJReceipt.Companion.withLocalId(localId: String?) = localId?.let {
    GJCollectionsManager.suspendableReadSequence(
        clazz = GJReceipt::class.java,
        query = Query.Type.ReceiptWithLocalIdEqualsToString.toQuery(listOf(localId))
    ).firstOrNull()
}

suspend fun GJReceipt.Companion.withRemoteId(remoteId: GJRemoteId?) = remoteId?.let {
    GJCollectionsManager.suspendableReadSequence(
        clazz = GJReceipt::class.java,
        query = Query.Type.ReceiptWithRemoteIdEqualsToId.toQuery(listOf(remoteId))
    ).firstOrNull()
}

suspend fun GJReceipt.Companion.createOrUpdate(receipts: Collection<GJBaseReceipt>?) =
    receipts?.associateBy { it.localId }?.let {
        GJCollectionsManager.suspendableCreateOrUpdate(it)
    } ?: false
