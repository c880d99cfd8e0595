/*
 * Helpers for receipts before and after server initialisation. A signature hashes the current time
 * together with the user, coupon ids, photo count and shop id. A check confirms that enough
 * preauthorized URLs came back for the photos. An initialisable receipt is converted into an
 * initialize request, and that conversion reads the cart's live data for each coupon.
 */
package com.fenraria.common.models.receipts

import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.models.dataSources.cart.GJCart
import com.fenraria.common.models.photos.GJPhoto
import com.fenraria.common.models.shops.GJShop
import com.fenraria.common.network.requests.GJInitializeReceiptRequest
import com.fenraria.common.utils.sha256
import java.util.Date

/**
 * Placed between every signature field and also between the coupon ids.
 */
private val separator = "$"

// Hash of the current time, user, coupon ids, photo count and shop id, joined by the separator
internal fun GJInitialisableReceipt.Companion.signatureFrom(
    userId: String,
    photos: Collection<GJPhoto>?,
    coupons: Collection<GJCoupon>,
    shop: GJShop?
): String = (
    "${Date().time}" +
    separator + userId +
    separator + coupons.joinToString(separator) { it.id } +
    separator + photos?.size +
    separator + shop?.id
).sha256

/**
 * True when there is at least one URL per photo, so surplus URLs still pass: 3 URLs for 2 photos
 * gives true.
 */
val GJInitialisedReceipt.havingEnoughPreauthorizedUrls: Boolean
    get() = preauthorizedUrls.size >= photos.size

val GJInitialisableReceipt.asRequest: GJInitializeReceiptRequest
    get() {
        // Each coupon becomes a triple of its joined id and the selection date and origin looked
        // up in the cart under that id, with the current time and Unknown used when the cart or
        // entry is absent. Photos without a file name are dropped, and the signature sent is
        // localId.
        return GJInitializeReceiptRequest(
            coupons = coupons.map { coupon ->
                Triple(
                    first = coupon.joinedId?.value,
                    second = GJCart.liveData.value
                        ?.selectionDateCouponJoinedId
                        ?.get(coupon.joinedId)
                        ?: Date(),
                    third = GJCart.liveData.value
                        ?.selectionOriginCouponJoinedId
                        ?.get(coupon.joinedId)
                        ?: GJCart.Companion.GJCouponSelectionOrigin.Unknown,
                )
            },

            photo_ids = photosToUpload.mapNotNull { it.fileNameWithoutExtension?.toString() },

            currencyISO4217 = price.currencyISO4217,

            shop_id = shopId.toInt(),

            signature = localId
        )
    }
