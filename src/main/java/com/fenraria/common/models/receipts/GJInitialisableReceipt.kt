/*
 * Extends the base receipt with photos, coupons, shop, price, status and pre-authorised upload
 * URLs, all parsed after the base fields are set. The constructor then derives
 * isInitialisationNeeded from the remote id and URLs, and isInitialisable from photos, coupons,
 * shop id and local id. The companion from() builds a fresh map from domain objects and keeps the
 * result only when it is initialisable. photosToUpload selects the photos that still need
 * uploading.
 */
package com.fenraria.common.models.receipts

import com.fenraria.common.models.common.GJMoneyAmount
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getBigDecimal
import com.fenraria.common.models.common.maps.getDate
import com.fenraria.common.models.common.maps.getInt
import com.fenraria.common.models.common.maps.getListOrEmpty
import com.fenraria.common.models.common.maps.getLong
import com.fenraria.common.models.common.maps.getString
import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.models.coupons.GJReceiptCoupon
import com.fenraria.common.models.photos.GJPhoto
import com.fenraria.common.models.photos.GJReceiptPhoto
import com.fenraria.common.models.shops.GJShop
import com.fenraria.common.network.extensions.toURLOrNull
import java.net.URL
import java.util.Date

open class GJInitialisableReceipt : GJBaseReceipt {
    val preauthorizedUrls: List<URL>
    val created: Date?
    private val statusIntValue: Int
    val shopId: Long
    val coupons: List<GJReceiptCoupon>
    val price: GJMoneyAmount
    // Unknown raw values fall back to Sending
    val status: Status by lazy {
        Status.values().firstOrNull { it.rawValue == statusIntValue } ?: Status.Sending
    }
    val photos: List<GJReceiptPhoto>
    val isInitialisationNeeded: Boolean
    var isInitialisable: Boolean

    constructor(map: GJMap) : super(map) {
        // Non-string entries and strings that do not parse as URLs are dropped, so one valid and
        // one malformed string yield one URL.
        preauthorizedUrls =
            map.getListOrEmpty("preauthorized_urls")
                .filterIsInstance<String>()
                .mapNotNull {
                    it.toURLOrNull
                }

        created = map.getDate(kCreated, null)
        statusIntValue = map.getInt(kStatus)
        shopId = map.getLong(
            kShopId
        )

        // Each coupon map gets the receipt's remote and local ids added before parsing. These are
        // already set because the base constructor ran first.
        coupons = map.getListOrEmpty(kCoupons)
            .filterIsInstance<Map<*, *>>()
            .map { GJMap(it) }
            .map {
                    it.add("receipt_remote_id", this@GJInitialisableReceipt.remoteId?.value)
                        .add("receipt_local_id", this@GJInitialisableReceipt.localId)
            }
            .map { GJReceiptCoupon(it) }


        // When no currency is stored, the default ISO 4217 code is used.
        price = GJMoneyAmount(
            map.getBigDecimal("price"),
            map.getString("currency", null) ?: GJMoneyAmount.defaultCurrencyISO4217
        )

        // This is null only when remoteId is null, so a present but invalid remote id still makes
        // isInitialisationNeeded false. For example, no remote id and no URLs gives true.
        val remoteIdNonNull: Boolean? = this.remoteId?.isIdValid
        isInitialisationNeeded = remoteIdNonNull == null && preauthorizedUrls.isEmpty()

        // String entries become photos built from that string plus the receipt ids, map entries
        // are parsed as photos, and any other entry is skipped.
        photos =
            mutableListOf<GJReceiptPhoto>().apply {
                map.getListOrEmpty(kPhotos)?.let {
                    for (photo in it) {
                        photo.let {
                            if (it is String) {
                                this@apply += GJReceiptPhoto(it, remoteId, localId, true, null)
                            } else if (it is Map<*, *>) {
                                this@apply += GJReceiptPhoto(GJMap(it))
                            }
                        }
                    }
                }
            }

        // All four conditions are required; for example, photos and coupons with shop id 0 are not
        // initialisable. The property stays mutable after construction.
        isInitialisable = photos.isNotEmpty() && coupons.isNotEmpty() && shopId != 0L && localId != noLocalId
    }

    /**
     * A photo is kept unless it is both uploaded and has a remote id, so an uploaded photo with no
     * remote id is still listed.
     */
    val photosToUpload: List<GJReceiptPhoto>
        get() {
            return photos.filterNot {
                it.isUploaded && it.remoteId != null
            }
        }

    override val toMap: GJMap
        get() = super.toMap.add(kShopId, shopId)
            .add(kCreated, created?.time)
            .add(kStatus, statusIntValue)
            .add(kShopId, shopId)
            .add(kPhotos, photos.map { it.toMap })
            .add(kCoupons, coupons.map { it.toMap })
            .add("preauthorized_urls", preauthorizedUrls.map { it.toString() })


    /**
     * Besides the base fields, this also compares the two derived flags. hashCode below mixes the
     * same fields, so equal receipts hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GJInitialisableReceipt) return false
        if (!super.equals(other)) return false

        if (created != other.created) return false
        if (statusIntValue != other.statusIntValue) return false
        if (shopId != other.shopId) return false
        if (coupons != other.coupons) return false
        if (photos != other.photos) return false
        if (isInitialisationNeeded != other.isInitialisationNeeded) return false
        if (isInitialisable != other.isInitialisable) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (created?.hashCode() ?: 0)
        result = 31 * result + statusIntValue
        result = 31 * result + shopId.hashCode()
        result = 31 * result + coupons.hashCode()
        result = 31 * result + photos.hashCode()
        result = 31 * result + isInitialisationNeeded.hashCode()
        result = 31 * result + isInitialisable.hashCode()
        return result
    }

    companion object {
        const val kCreated = "created_z"
        const val kStatus = "status"
        const val kShopId = "shop_id"
        const val kCoupons = "coupons"
        const val kPhotos = "photos"
        fun from( userId: String,
                  photos: Collection<GJPhoto>?,
                  coupons: Collection<GJCoupon>,
                  shop: GJShop? ): GJInitialisableReceipt? {
            val signature = signatureFrom(userId, photos, coupons, shop)

            // Uses the same keys the constructor reads, marks every photo as not uploaded and
            // stamps the current time as created.
            val map = GJMap.withKeyValue(kShopId, shop?.id)
                .add(kPhotos, photos?.map { it.toMap.add("is_uploaded", false) })
                .add(kCoupons, coupons.map { it.toMap })
                .add(kSignature, signature)
                .add(kCreated, Date().time)

            val output = GJInitialisableReceipt(map)

            // Null is returned when the built receipt fails isInitialisable, for example when
            // photos is null or coupons is empty.
            return if (output.isInitialisable) output else null
        }
    }
}
