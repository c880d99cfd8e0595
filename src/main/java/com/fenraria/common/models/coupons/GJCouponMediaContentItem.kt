/*
 * Wraps a map describing one coupon media entry, reading its url, type and priority and writing
 * them back under the same keys. The type field keeps the raw string, and the enum view is derived
 * from it on each access.
 */
package com.fenraria.common.models.coupons

import com.fenraria.common.models.common.GJModel
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getInt
import com.fenraria.common.models.common.maps.getString

class GJCouponMediaContentItem(map: GJMap): GJModel(map) {

    /**
     * As a getter, this runs after the fields below are initialized, despite being declared before
     * them.
     */
    override val toMap: GJMap
        get() = super.toMap
            .add("url", url)
            .add("type", typeString)
            .add("priority", priority)

    val url: String = map.getString("url")
    val typeString: String = map.getString("type")

    /**
     * An absent priority stays null rather than defaulting to a number.
     */
    val priority: Int? = map.getInt("priority", null)

    enum class GJCouponMediaContentItemType(private val value: String) {
        Image(value = "image"),
        Video(value = "video");

        companion object {
            fun fromRawValue(rawValue: String?): GJCouponMediaContentItemType? {
                // Matching is exact and case-sensitive, so "Image" or null gives null.
                return if (rawValue == Image.value) Image
                else if (rawValue == Video.value) Video
                else null
            }
        }
    }

    /**
     * Unknown or missing type strings fall back to Image.
     */
    val type: GJCouponMediaContentItemType
        get() = GJCouponMediaContentItemType
        .fromRawValue(typeString)
        ?: GJCouponMediaContentItemType.Image

}
