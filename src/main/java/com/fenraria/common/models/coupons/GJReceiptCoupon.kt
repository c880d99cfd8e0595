/*
 * A coupon tied to a receipt, built from the same map as the base coupon plus a remote receipt id
 * and a local receipt UUID.
 */
package com.fenraria.common.models.coupons

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getLong
import com.fenraria.common.models.common.maps.getUUID
import com.fenraria.common.models.receipts.GJRemoteId
import java.util.UUID

class GJReceiptCoupon(map: GJMap) : GJCoupon(map) {
    companion object {

        const val kReceiptId = "receipt_remote_id"
        const val kReceiptLocalId = "receipt_local_id"
    }

    /// The id of the receipt that this coupon belongs to.
    val remoteId: GJRemoteId? = GJRemoteId.from(map.getLong(kReceiptId))
    /**
     * Passes null as the fallback value for getUUID.
     */
    val receiptLocalId: UUID? = map.getUUID(kReceiptLocalId, null)

    /**
     * Adds both receipt fields under the same keys the constructor reads, passing null for absent
     * values.
     */
    override val toMap: GJMap
        get() = super.toMap
            .add(kReceiptId, remoteId?.value)
            .add(kReceiptLocalId, receiptLocalId?.toString())
}
