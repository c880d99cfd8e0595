/*
 * Extends sharing content with coupon image, button and campaign fields, and decides from the
 * campaign id and link whether the coupon can be shared.
 */
package com.fenraria.common.models.sharingContent

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getInt
import com.fenraria.common.models.common.maps.getString
import com.fenraria.common.models.coupons.isAValidCampaignId
import com.fenraria.common.models.persistence.doAND
import com.fenraria.common.network.extensions.toURLOrNull

class GJSharingCouponContent(map: GJMap) : GJSharingContent(map) {

    val productImageUrl: String? = map.getString(kProductImageUrl, null)
    val productImageText: String? = map.getString(kProductImageText, null)
    val extraImageUrl: String? = map.getString(kExtraImageUrl, null)
    val extraImageText: String? = map.getString(kExtraImageText, null)

    val buttonText: String? = map.getString(kButtonText, null)

    /**
     * A missing id falls back to 0.
     */
    val sharedCampaignId : Int = map.getInt(kSharedCampaignId, 0) ?: 0

    val originalCampaignId : Int = map.getInt(kCampaignId, 0) ?: 0

    /**
     * Computed once, on first access. The shared campaign id must pass isAValidCampaignId, and the
     * link must parse through toURLOrNull, where a null link counts as failure. doAND combines the
     * two results.
     */
    val isValid by lazy {
        listOf(
            sharedCampaignId.isAValidCampaignId(),
            sharingLink?.toURLOrNull != null
        )
            .doAND()
    }

    /**
     * Adds both campaign ids to the parent's title and subtitle map, under the same keys the
     * constructor reads.
     */
    override val toMap: GJMap get() {
        return super.toMap
            .add(kSharedCampaignId, sharedCampaignId)
            .add(kCampaignId, originalCampaignId)
    }

    companion object {
        const val kProductImageUrl: String = "product_image_url"
        const val kProductImageText: String = "product_image_text"
        const val kExtraImageUrl: String = "extra_image_url"
        const val kExtraImageText: String = "extra_image_text"

        const val kButtonText: String = "button_text"

        const val kSharedCampaignId : String = "shared_campaign_id"
        const val kCampaignId : String = "campaign_id"
    }
}
