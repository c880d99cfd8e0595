/*
 * Extends the photo with upload state, remote ids, the owning receipt's local id and preauthorized
 * URLs, all read from the same map. The secondary constructor builds that map and delegates to the
 * primary one. toMap writes the fields back on top of the photo's own keys. Equality demands a
 * matching source and then also compares the receipt fields.
 */
package com.fenraria.common.models.photos

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getBool
import com.fenraria.common.models.common.maps.getInt
import com.fenraria.common.models.common.maps.getLong
import com.fenraria.common.models.common.maps.getString
import com.fenraria.common.models.receipts.GJRemoteId

class GJReceiptPhoto: GJPhoto {
    companion object {
        const val kIsUploaded = "is_uploaded"
        const val kRemoteId = "id"
        const val kReceiptLocalID = "receipt_local_id"
        const val kReceiptId = "receipt_remote_id"
        const val kPreauthorizedUrl = "kPreauthorizedUrl"
        const val kPreauthorizedUrlGet = "kPreauthorizedUrlGet"

    }
    constructor(map: GJMap): super(map) {
        // When the key is missing, the photo counts as already uploaded.
        isUploaded = map.getBool(kIsUploaded, true)
        receiptRemoteId = GJRemoteId.from(map.getLong(kReceiptId))
        // Stays null when the map has no id entry.
        remoteId = map.getInt(kRemoteId, null)
        receiptLocalId = map.getString(kReceiptLocalID, null)
        preauthorizedUrl = map.getString(kPreauthorizedUrl, null)
        preauthorizedUrlGet = map.getString(kPreauthorizedUrlGet, null)
    }
    /**
     * This map never contains kRemoteId or kPreauthorizedUrlGet, so remoteId and
     * preauthorizedUrlGet start out null.
     */
    constructor(
        url: String?,
        receiptRemoteId: GJRemoteId?,
        localReceiptId: String?,
        isUploaded: Boolean,
        preauthorizedUrl: String?
    ) : this(
        GJMap.withKeyValue(kURL, url)
            .add(kReceiptId, receiptRemoteId?.value)
            .add(kReceiptLocalID, localReceiptId)
            .add(kIsUploaded, isUploaded)
            .add(kPreauthorizedUrl, preauthorizedUrl)
    )

    // MARK: Properties
    val isUploaded: Boolean
    val receiptRemoteId: GJRemoteId?
    val remoteId: Int?
    val receiptLocalId: String?
    var preauthorizedUrl: String? = null
    var preauthorizedUrlGet: String? = null

    /**
     * Uses remoteId when present, else the source's hash, as equal photos share both;
     * mergingWith keys on this value.
     */
    override fun hashCode(): Int = remoteId ?: source.hashCode()
    /**
     * A plain GJPhoto with the same source also counts as equal, because the field checks run only
     * when other is a GJReceiptPhoto.
     */
    override fun equals(other: Any?): Boolean = super.equals(other) && (other as? GJReceiptPhoto)?.run {
        this@GJReceiptPhoto.isUploaded == isUploaded &&
            this@GJReceiptPhoto.remoteId == remoteId &&
            this@GJReceiptPhoto.preauthorizedUrl == preauthorizedUrl &&
            this@GJReceiptPhoto.receiptLocalId == receiptLocalId &&
            this@GJReceiptPhoto.receiptRemoteId == receiptRemoteId
    } ?: true
    override val toMap: GJMap
        get() = super.toMap
            .add(kReceiptId, receiptRemoteId?.value)
            .add(kReceiptLocalID, receiptLocalId)
            .add(kIsUploaded, isUploaded)
            .add(kRemoteId, remoteId)
            .add(kPreauthorizedUrl, preauthorizedUrl)

    override fun toString(): String {
        return "GJReceiptPhoto with ${remoteId ?: "NULL"} as remote id and belongs to receipt with local id ${receiptLocalId ?: "NULL"}"
    }
}
