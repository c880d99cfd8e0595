/*
 * Builds a banner from a GJMap. The constructor reads the text, links, image URLs, priority,
 * coupon ids and CSV colour strings, then turns each colour string into a colour int with a
 * fallback. Equality and hashing cover every read field except priority, and the comparators sort
 * by priority alone. DiffCallback uses the key for identity and equals for content. toMap writes
 * the stored fields back, including the raw colour strings.
 */
package com.fenraria.common.models.bannerModels

import android.graphics.Color
import androidx.recyclerview.widget.DiffUtil
import com.fenraria.common.R
import com.fenraria.common.models.common.GJModel
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getBool
import com.fenraria.common.models.common.maps.getInt
import com.fenraria.common.models.common.maps.getString
import com.fenraria.common.models.coupons.GJCouponJoinedId
import com.fenraria.common.utils.GJColors
import com.fenraria.common.utils.toColorIntFromCSVStringOrNull
import java.util.Collections

open class GJBannerModel(map: GJMap) : GJModel(map) {



    /**
     * Rebuilt from couponId and campaignId on every read instead of being stored.
     */
    val couponJoinedId: GJCouponJoinedId?
        get() = GJCouponJoinedId.from(couponId, campaignId)

    @Suppress("unused")
    companion object {
        const val kKey = "key"
        const val kPriority = "priority"
        const val kOpenInapp = "open_inapp"
        const val kUrl = "url"
        const val kLeftImageUrl = "left_image_url"
        const val kRightImageUrl = "right_image_url"
        const val kTitle = "title"
        const val kSubtitle = "subtitle"
        const val kTitleColor = "title_color"
        const val kSubtitleColor = "subtitle_color"
        const val kBackgroundColor = "background_color"
        const val kCouponId = "coupon_id"
        const val kCampaignId = "campaign_id"

        // Sorts ascending by priority, so priorities 3, 1, 2 become 1, 2, 3 and the highest
        // priority takes the last index.
        val higherPriorityHigherIndexComparator = Comparator<GJBannerModel> { b1, b2 -> b1.priority.compareTo(b2.priority) }
        // Reverses that order to put the highest priority first: 3, 1, 2 becomes 3, 2, 1.
        val higherPriorityLowerIndexComparator: Comparator<GJBannerModel> = Collections.reverseOrder(higherPriorityHigherIndexComparator)

        class DiffCallback(private val oldItems: List<Any?>, private val newItems: List<Any?>) :
            DiffUtil.Callback() {
            override fun getOldListSize(): Int {
                return oldItems.size
            }

            override fun getNewListSize(): Int {
                return newItems.size
            }

            // Identity is the banner key. An item that is not a GJBannerModel gives a null key, so
            // two such items count as the same item.
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return (oldItems[oldItemPosition] as? GJBannerModel?)?.key == (newItems[newItemPosition] as? GJBannerModel?)?.key
            }

            // Relies on the overridden equals, so a change only in priority is not seen as a
            // content change.
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return oldItems[oldItemPosition] == newItems[newItemPosition]
            }
        }



    }

    val key = map.getString(kKey)
    val priority = map.getInt(kPriority)
    /**
     * True is passed as the fallback for a missing open_inapp entry.
     */
    val openInapp = map.getBool(kOpenInapp, true)
    val url = map.getString(kUrl)
    val leftImageUrl = map.getString(kLeftImageUrl)
    val rightImageUrl = map.getString(kRightImageUrl)
    val title = map.getString(kTitle)
    val subtitle = map.getString(kSubtitle)
    /**
     * Both ids pass null as their fallback and feed couponJoinedId.
     */
    private val couponId = map.getInt(kCouponId, null)
    private val campaignId = map.getInt(kCampaignId, null)

    /**
     * The raw strings are kept so that toMap writes back exactly what was read, and equals
     * compares them as well as the parsed ints.
     */
    private val titleColorCSVString = map.getString(kTitleColor)
    private val subtitleColorCSVString = map.getString(kSubtitleColor)
    private val backgroundColorCSVString = map.getString(kBackgroundColor)

    val titleColor = titleColorCSVString.toColorIntFromCSVStringOrNull ?: Color.BLACK
    val subtitleColor = subtitleColorCSVString.toColorIntFromCSVStringOrNull ?: Color.BLACK
    /**
     * A missing or unparseable background colour falls back to GJColors.getOrRandom for
     * R.color.default_background, not to the black used for text.
     */
    val backgroundColor = backgroundColorCSVString.toColorIntFromCSVStringOrNull ?: GJColors.getOrRandom(R.color.default_background)

    /**
     * Compares every field read from the map except priority. hashCode must fold the same set so
     * that equal banners hash alike.
     */
    override fun equals(other: Any?) =
        (other as? GJBannerModel).let { it != null
                && this.key == it.key
                && this.openInapp == it.openInapp
                && this.url == it.url
                && this.leftImageUrl == it.leftImageUrl
                && this.rightImageUrl == it.rightImageUrl
                && this.title == it.title
                && this.subtitle == it.subtitle
                && this.titleColorCSVString == it.titleColorCSVString
                && this.subtitleColorCSVString == it.subtitleColorCSVString
                && this.backgroundColorCSVString == it.backgroundColorCSVString
                && this.titleColor == it.titleColor
                && this.subtitleColor == it.subtitleColor
                && this.backgroundColor == it.backgroundColor
                && this.couponId == it.couponId
                && this.campaignId == it.campaignId
        }

    /**
     * Folds the same fields as equals, in the same order, with the factor 31. Int overflow just
     * wraps around.
     */
    override fun hashCode() =
        (((((((((((((key.hashCode() * 31 +
        openInapp.hashCode()) * 31 +
        url.hashCode()) * 31 +
        leftImageUrl.hashCode()) * 31 +
        rightImageUrl.hashCode()) * 31 +
        title.hashCode()) * 31 +
        subtitle.hashCode()) * 31 +
        titleColorCSVString.hashCode()) * 31 +
        subtitleColorCSVString.hashCode()) * 31 +
        backgroundColorCSVString.hashCode()) * 31 +
        titleColor.hashCode()) * 31 +
        subtitleColor.hashCode()) * 31 +
        backgroundColor.hashCode()) * 31 +
        couponId.hashCode()) * 31 +
        campaignId.hashCode()


    /**
     * Adds the banner fields on top of the base map. Key and priority are not added here.
     */
    override val toMap: GJMap
        get() = super.toMap
            .add(kUrl, url)
            .add(kLeftImageUrl, leftImageUrl)
            .add(kRightImageUrl, rightImageUrl)
            .add(kTitle, title)
            .add(kSubtitle, subtitle)
            .add(kTitleColor, titleColorCSVString)
            .add(kSubtitleColor, subtitleColorCSVString)
            .add(kBackgroundColor, backgroundColorCSVString)
            .add(kOpenInapp, openInapp)
            .add(kCouponId, couponId)
            .add(kCampaignId, campaignId)

}
