/*
 * Normalizes a raw receipt map before it becomes a GJReceipt. It resolves a local id from the
 * signature or the remote id, converts coupon discounts from integer hundredths to decimals, and
 * rebuilds photo URLs into maps. Every coupon and photo map is stamped with the receipt's local
 * and remote ids.
 */
@file:JvmName("GetReceiptsResponseKt")

package com.fenraria.common.network.responses

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getInt
import com.fenraria.common.models.common.maps.getListOrEmpty
import com.fenraria.common.models.common.maps.getLong
import com.fenraria.common.models.common.maps.getString
import com.fenraria.common.models.receipts.GJReceipt
import com.fenraria.common.models.receipts.GJRemoteId
import com.fenraria.common.network.extensions.queryParameters
import com.fenraria.common.network.extensions.toURLOrNull

import java.math.BigDecimal

/**
 * The remote id can be null, since callers use its stringValue through a safe call.
 */
private fun GJMap.getReceiptRemoteId() = GJRemoteId.from(getLong("id"))

/**
 * A non-empty signature is used as the local id, and an empty one falls back to the remote id's
 * stringValue. A missing signature gives null.
 */
private fun GJMap.getReceiptLocalId() = getString("signature", null)
    ?.let {
        if (it.isEmpty()) {
            getReceiptRemoteId()?.stringValue
        } else {
            it
        }
    }

internal fun receiptFrom(it: GJMap): GJReceipt? {
    // An empty map or a missing local id yields no receipt at all.
    if (it.isEmpty()) return null
    val remoteId = it.getReceiptRemoteId()
    val localId = it.getReceiptLocalId() ?: return null
    val coupons = it.getListOrEmpty("coupons")
        .mapNotNull { it as? Map<*, *> }
        .map { GJMap(it) }
        .let { couponsMaps ->
            couponsMaps.map { couponsMap ->
                couponsMap
                    .add("discount_value", BigDecimal(couponsMap.getInt("discount_value")).movePointLeft(2))
                    .add("receipt_local_id", localId)
                    .add("receipt_remote_id", remoteId?.stringValue)
            }
        }

    val photos = it.getListOrEmpty("photos")
        .mapNotNull { it as? String }
        .map {
            // The photo id comes from the receipt_photo_id query parameter. It is null when the
            // string is not a URL or the parameter is absent.
            val queryParameters = it.toURLOrNull?.queryParameters
            GJMap.withKeyValue("id", queryParameters?.getInt("receipt_photo_id", null))
                .add("url", it)
                .add("receipt_local_id", localId)
                .add("receipt_remote_id", remoteId?.stringValue)
        }

    // The resolved local id, coupons and photos are written back under the keys they were read
    // from.
    it
        .add("signature", localId)
        .add("coupons", coupons)
        .add("photos", photos)
    return GJReceipt(it)
}
