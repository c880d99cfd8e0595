/*
 * Models a receipt the server has initialised, built from an initialisable receipt's map plus id,
 * status and preauthorized URLs. Replacing a photo or cloning builds a new instance from toMap
 * instead of changing this one.
 */
package com.fenraria.common.models.receipts

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.photos.GJReceiptPhoto
import com.fenraria.common.utils.GJLogger

open class GJInitialisedReceipt(map: GJMap): GJInitialisableReceipt(map) {

    /**
     * Adds id, status raw value and preauthorized_urls to the source receipt's map, the same keys
     * this class later reads back.
     */
    constructor(
        receipt: GJInitialisableReceipt,
        id: GJRemoteId,
        preauthorizedUrls: List<String>
    ) : this(
            map = receipt.toMap
                .add("id", id.value)
                .add("status", receipt.status.rawValue)
                .add("preauthorized_urls", preauthorizedUrls))

    fun copyByReplacing(receiptPhotoToReplace: GJReceiptPhoto): GJInitialisedReceipt? {
        val photos = photos.toMutableList()

        // Only the first photo whose fileNameWithoutExtension matches is replaced.
        val index = photos.indexOfFirstOrNull { it.fileNameWithoutExtension == receiptPhotoToReplace.fileNameWithoutExtension }

        if (index != null) {
            photos[index] = receiptPhotoToReplace

            val newMap = this.toMap.add("photos", photos.map { it.toMap })

            return GJInitialisedReceipt(
                map = newMap
            )
        }
        else {
            // Logs and returns null, leaving this receipt unchanged.
            GJLogger.logOperationOn(GJReceipt::class.java, this::class.java, "copyByReplacing() failed because no photos with the same fileNameWithoutExtension is found")
            return null
        }
    }

    fun clone(): GJInitialisedReceipt {
        return GJInitialisedReceipt(map = toMap)
    }
}
