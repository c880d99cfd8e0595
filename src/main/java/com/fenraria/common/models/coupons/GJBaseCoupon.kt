/*
 * Builds a coupon from a key-value map by reading each entry into a typed property as the
 * constructor runs, in declaration order. Bad input is tolerated: list and map entries of the
 * wrong type are dropped, unparsable numbers are skipped, and several values fall back to null or
 * an empty string. The joined id, custom store ids, chosen image URL and sharability are computed
 * lazily from fields already parsed. equals and hashCode compare the parsed fields, and toMap
 * extends the inherited map with the shared campaign id.
 */
package com.fenraria.common.models.coupons

import androidx.annotation.StringRes
import com.fenraria.common.R
import com.fenraria.common.models.common.GJModel
import com.fenraria.common.models.common.GJMoneyAmount
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getBigDecimal
import com.fenraria.common.models.common.maps.getBool
import com.fenraria.common.models.common.maps.getDate
import com.fenraria.common.models.common.maps.getInt
import com.fenraria.common.models.common.maps.getListOrEmpty
import com.fenraria.common.models.common.maps.getMapOrEmpty
import com.fenraria.common.models.common.maps.getString

open class GJBaseCoupon(map: GJMap): GJModel(map) {
    /**
     * Lazy, so it is first computed while campaignId is initialised; it may be null, in which case
     * campaignId and couponId fall back to an empty string.
     */
    val joinedId: GJCouponJoinedId? by lazy { GJCouponJoinedId.from(id) }

    // Must be set before campaignId/couponId, which may read joinedId (derived from id)
    val id = map.getString(kID)

    // Falls back to the parts of the joined id when the map has no explicit value
    val campaignId = map.getString(kCampaignID).ifEmpty { null } ?:
            joinedId?.campaignId ?: ""

    /**
     * Same fallback as campaignId: an empty coupon_id uses the joined id's couponId, and with no
     * joined id the result is an empty string, never null.
     */
    val couponId = map.getString(kCouponID).ifEmpty { null } ?:
        joinedId?.couponId ?: ""

    /**
     * Only string elements that parse as integers are kept; for example ["12", "abc", 7] yields
     * [12], since the numeric 7 is not a String.
     */
    val shops: Collection<Int> = map.getListOrEmpty(kShops).filterIsInstance<String>().mapNotNull { it.toIntOrNull() }
    /**
     * Non-string tags are dropped without error.
     */
    val tags: Collection<String> = map.getListOrEmpty(kTags).filterIsInstance<String>()

    /**
     * Zero and negative ids count as absent, so 0 gives null and isSharable false.
     */
    val sharedCampaignId: Int? = map.getInt(kSharedCampaignId, null)?.takeIf { it > 0 }
    val isSharable by lazy { sharedCampaignId != null }
    /**
     * Read independently of sharedCampaignId; nothing here ties the two together.
     */
    val isShared = map.getBool(kIsShared)

    val preferences: List<String> = map.getListOrEmpty(kPreferences).filterIsInstance<String>()

    /**
     * Keeps only entries whose key and value are both strings, dropping the rest without error.
     */
    private val imageUrls: Map<String, String> = map.getMapOrEmpty(kImageURLs)
        .filterKeys { it is String }
        .filterValues { it is String }
        .map { (key, value) -> key as String to value as String }
        .associate { it }
    val mImageUrl = map.getString(kImageURL)

    val customStoresString = map.getString(kCustomStores)
    /**
     * Splits on commas, trims each part and drops any that isn't a Long; " 12, x ,34" gives [12,
     * 34], and an empty string gives an empty list.
     */
    val customStores: List<Long> by lazy { customStoresString.split(",").map { it.trim() }.mapNotNull { it.toLongOrNull() } }

    /**
     * Prefers the explicit image_url; when that is empty it takes the "m" entry of image_urls,
     * which is null if that key is absent.
     */
    val imageUrl: String? by lazy { mImageUrl.ifEmpty { imageUrls["m"] } }

    val productId = map.getString(kProductID)
    val name = map.getString(kName)
    val subtitle = map.getString(kSubtitle)
    val text = map.getString(kText)
    val priority = map.getInt(kPriority)
    val isTopPick = map.getBool(kTopPick)
    val requiresUnlock = map.getBool(kRequiresUnlock)
    val mapDescription = map.getString(kMapDescription)

    val startDate = map.getDate(kStartDate, null)
    val expireDate = map.getDate(kExpireDate, null)

    /**
     * Pairs the discount amount with the currency string read from its own key.
     */
    val discountValue = GJMoneyAmount(map.getBigDecimal(kDiscountValue), map.getString(kCurrency))
    val discountDescription = map.getString(kDiscountDescription)
    val status = map.getString(kStatus)
    val sourceChannel = map.getString(kSourceChannel, null)

    val availableInAllSainsbury = map.getBool(kAvailableInAllSainsbury)
    val availableInAllWaitrose = map.getBool(kAvailableInAllWaitrose)
    val availableInAllTesco = map.getBool(kAvailableInAllTesco)
    val availableInAllIceland = map.getBool(kAvailableInAllIceland)

    /**
     * When the key is missing, defaults to the current Unix time in seconds, so two parses of the
     * same map can differ; this field is left out of equals and hashCode.
     */
    val lastUpdateTimestamp = map.getInt(kLastUpdateTimestamp, (System.currentTimeMillis() / 1000).toInt())!!
    /**
     * Items that are not maps are dropped; each remaining map is wrapped in a GJMap and then
     * turned into one media content item, keeping list order.
     */
    val mediaContentUrls = map.getListOrEmpty(kMediaContentUrls)
        .flatMap { item -> (item as? Map<*, *>)?.let { listOf(it) } ?: emptyList() }
        .flatMap { listOf(GJMap(map = it)) }
        .flatMap { listOf(GJCouponMediaContentItem(map = it)) }
    /**
     * A blank label is stored as null, so whitespace-only text counts as no label.
     */
    val expirationLabel = map.getString(kExpirationLabel, null)?.takeIf { it.isNotBlank() }

    /**
     * Picks the last-chance terms text whenever an expiration label is present, otherwise the
     * standard coupon terms text.
     */
    @get:StringRes
    val termsAndConditionLabel: Int
        get() = when(expirationLabel) {
            null -> R.string.terms_and_conditions_coupon
            else -> R.string.terms_and_conditions_last_chance_coupon }

    /**
     * Only sharedCampaignId is added to the inherited map here.
     */
    override val toMap: GJMap
        get() = super.toMap.add(kSharedCampaignId, sharedCampaignId)

    /**
     * Compares this class's fields but skips lastUpdateTimestamp and superclass state;
     * customStores, imageUrl and termsAndConditionLabel are not compared directly but follow from
     * fields that are.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Uses an is check, so an instance of any subclass can equal a base coupon when the fields
        // declared here match.
        if (other !is GJBaseCoupon) return false

        if (joinedId != other.joinedId) return false
        if (campaignId != other.campaignId) return false
        if (couponId != other.couponId) return false
        if (productId != other.productId) return false
        if (id != other.id) return false
        if (name != other.name) return false
        if (subtitle != other.subtitle) return false
        if (text != other.text) return false
        if (priority != other.priority) return false
        if (isTopPick != other.isTopPick) return false
        if (startDate != other.startDate) return false
        if (expireDate != other.expireDate) return false
        if (discountValue != other.discountValue) return false
        if (discountDescription != other.discountDescription) return false
        // shops, tags and preferences are built as lists, so element order affects equality.
        if (shops != other.shops) return false
        if (tags != other.tags) return false
        if (preferences != other.preferences) return false
        if (imageUrls != other.imageUrls) return false
        if (mImageUrl != other.mImageUrl) return false
        if (status != other.status) return false
        if (availableInAllSainsbury != other.availableInAllSainsbury) return false
        if (availableInAllWaitrose != other.availableInAllWaitrose) return false
        if (availableInAllTesco != other.availableInAllTesco) return false
        if (availableInAllIceland != other.availableInAllIceland) return false
        if (requiresUnlock != other.requiresUnlock) return false
        if (customStoresString != other.customStoresString) return false
        if (mapDescription != other.mapDescription) return false
        if (sharedCampaignId != other.sharedCampaignId) return false
        if (isShared != other.isShared) return false
        if (isSharable != other.isSharable) return false
        if (sourceChannel != other.sourceChannel) return false
        if (mediaContentUrls != other.mediaContentUrls) return false
        if (expirationLabel != other.expirationLabel) return false

        return true
    }

    override fun hashCode(): Int {
        // A null joinedId hashes to 0 through Kotlin's nullable hashCode extension.
        var result = joinedId.hashCode()
        result = 31 * result + campaignId.hashCode()
        result = 31 * result + couponId.hashCode()
        result = 31 * result + productId.hashCode()
        result = 31 * result + id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + subtitle.hashCode()
        result = 31 * result + text.hashCode()
        result = 31 * result + priority
        result = 31 * result + isTopPick.hashCode()
        result = 31 * result + (startDate?.hashCode() ?: 0)
        result = 31 * result + (expireDate?.hashCode() ?: 0)
        result = 31 * result + discountValue.hashCode()
        result = 31 * result + discountDescription.hashCode()
        result = 31 * result + shops.hashCode()
        result = 31 * result + tags.hashCode()
        result = 31 * result + preferences.hashCode()
        result = 31 * result + imageUrls.hashCode()
        result = 31 * result + mImageUrl.hashCode()
        result = 31 * result + status.hashCode()
        result = 31 * result + availableInAllSainsbury.hashCode()
        result = 31 * result + availableInAllWaitrose.hashCode()
        result = 31 * result + availableInAllTesco.hashCode()
        result = 31 * result + availableInAllIceland.hashCode()
        result = 31 * result + requiresUnlock.hashCode()
        result = 31 * result + customStoresString.hashCode()
        result = 31 * result + mapDescription.hashCode()
        result = 31 * result + (sharedCampaignId?.hashCode() ?: 0)
        result = 31 * result + isShared.hashCode()
        result = 31 * result + isSharable.hashCode()
        result = 31 * result + (sourceChannel?.hashCode() ?: 0)
        result = 31 * result + mediaContentUrls.hashCode()
        result = 31 * result + (expirationLabel?.hashCode() ?: 0)
        // This label derives only from expirationLabel, so including it keeps hashCode consistent
        // with equals.
        result = 31 * result + termsAndConditionLabel
        return result
    }

    /**
     * Keys read from the backing map; changing one changes which entry a property reads.
     */
    companion object {
        const val kID = "id"
        const val kCampaignID = "campaign_id"
        const val kCouponID = "coupon_id"
        const val kProductID = "product_id"
        const val kName = "name"
        const val kSubtitle = "subtitle"
        const val kText = "text"
        const val kPriority = "priority"
        const val kTopPick = "top_pick"
        const val kMapDescription = "map_description"

        const val kStartDate = "start_date"
        const val kExpireDate = "expire_date"

        const val kDiscountValue = "discount_value"
        const val kCurrency = "currency"
        const val kDiscountDescription = "discount_description"

        const val kShops = "shops"
        const val kTags = "tags"
        const val kCustomStores = "custom_stores"
        const val kPreferences = "preferences"

        const val kImageURLs = "image_urls"
        const val kImageURL = "image_url"
        const val kStatus = "status"

        const val kAvailableInAllSainsbury = "available_in_all_sainsbury"
        const val kAvailableInAllWaitrose = "available_in_all_waitrose"
        const val kAvailableInAllTesco = "available_in_all_tesco"
        const val kAvailableInAllIceland = "available_in_all_iceland"
        const val kRequiresUnlock = "requires_unlock"
        const val kSourceChannel = "source_channel"

        const val kLastUpdateTimestamp = "lastUpdateTimestamp"

        const val kSharedCampaignId = "shared_campaign_id"
        const val kIsShared = "is_shared"

        const val kMediaContentUrls = "media_content_urls"
        const val kExpirationLabel = "expiration_label"
        const val kTermsAndConditionLabel = "terms_and_condition_label"
    }
}
