/*
 * Holds a shop id, type and url read from a GJMap and compares them by value. It feeds them into a
 * MessageDigest as a cache key and serializes them as JSON wrapped in the separator, which
 * String.shopImageSignature splits back out.
 */
package com.fenraria.common.models.shops

import com.fenraria.common.models.common.GJModel
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getInt
import com.fenraria.common.models.common.maps.getString

import java.nio.ByteBuffer
import java.security.MessageDigest

class GJShopImageSignature(map: GJMap): GJModel(map) {
    // FIELDS.

    val shopId: Int = map.getInt(kShopId, null) ?: -1
    val type: String = map.getString(kType)
    val url: String = map.getString(kUrl)

    override fun equals(other: Any?): Boolean {
        // Any other type, or null, gives false; all three fields must match, the same fields
        // hashCode uses.
        val signature = other as? GJShopImageSignature
        return signature != null
            && shopId == signature.shopId
            && url == signature.url
            && type == signature.type
    }

    // UPDATE.

    /**
     * Write some output that uniquely identifies it's state in the given digest.
     */
    fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // Writes shopId and the hash codes of type and url as big-endian ints, so equal signatures
        // feed equal bytes.
        messageDigest.update(ByteBuffer
            .allocate(Int.SIZE_BITS * 3)
            .putInt(shopId)
            .putInt(type.hashCode())
            .putInt(url.hashCode())
            .array()
        )
    }

    override fun hashCode(): Int {
        // Folds the three fields with multiplier 31; e.g. shopId 2 gives 62 plus type's hash, then
        // that times 31 plus url's hash.
        var result = shopId
        result = 31 * result + type.hashCode()
        result = 31 * result + url.hashCode()
        return result
    }

    override fun toString(): String {
        return "$separator${this.toMap.json}$separator"
    }

    override val toMap: GJMap
        get() = super.toMap.add(kShopId, shopId).add(kType, type).add(kUrl, url)

    companion object {
        const val separator = "$---$"

        // Keys.

        const val kShopId = "shop_id"
        const val kType = "type"
        const val kUrl = "kType"

    }
}
