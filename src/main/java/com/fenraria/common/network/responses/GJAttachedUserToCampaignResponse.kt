/*
 * Parses the reply to attaching a user to a campaign. It holds the coupon ids linked to the
 * campaign, the ids of coupons already activated, a rescue flag and per-coupon near-me flags.
 * Numeric coupon_ids are paired with campaign_id, while activated ids come as strings and are
 * parsed one by one. ErrorCode maps numeric status codes to named errors and lists those that
 * should not be retried.
 */
package com.fenraria.common.network.responses

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getBool
import com.fenraria.common.models.common.maps.getInt
import com.fenraria.common.models.common.maps.getListOrEmpty
import com.fenraria.common.models.common.maps.getMapOrEmpty
import com.fenraria.common.models.coupons.GJCouponJoinedId
import com.fenraria.common.models.coupons.isAValidCampaignId

class GJAttachedUserToCampaignResponse constructor(map: GJMap) : GJResponse(map) {

    /**
     * A campaign id that fails isAValidCampaignId becomes null before it is passed to each
     * GJCouponJoinedId.from call.
     */
    private val campaignId = map.getInt("campaign_id", null)?.takeIf { it.isAValidCampaignId() }
    /**
     * Entries that are not numbers are dropped, and numbers are truncated to Int, e.g. 12.0
     * becomes 12. Ids for which from returns null are dropped as well.
     */
    val couponJoinedIds: Collection<GJCouponJoinedId> = map.getListOrEmpty("coupon_ids").filterIsInstance<Number>().map { it.toInt() }.mapNotNull {
        GJCouponJoinedId.from(couponId = it, campaignId = this.campaignId)
    }
    /**
     * An entry that is not a string reaches from as null, and any null result is dropped.
     */
    val activatedCouponsIds: Collection<GJCouponJoinedId> = map.getListOrEmpty("activated_coupons_ids").mapNotNull { GJCouponJoinedId.from(it as? String) }

    val isRescue: Boolean = map.getBool(key = "was_rescue_activated", defaultValue = false)
    val toOpenInNearMeForActivatedCouponsIDs: Map<String, Boolean>? =
        map.getMapOrEmpty(
            key = "to_open_in_near_me_for_activated_coupons_ids"
        ).let { it as? Map<String, Boolean> }

    companion object {
        enum class ErrorCode constructor(val rawValue: Int?) {
            InvalidCampaign(460),
            CampaignExpired(461),
            CampaignNotStartedYet(462),
            CampaignUnavailable(463),
            CampaignSameUserID(464),
            LinkExpired(465),
            UserIsNotNew(466),
            SameDeviceID(467),
            MaxUsageReached(468),
            CampaignNotSetAsShared(469),
            LinkStatusNotEnabled(470),
            NoConnectionErrorCode(777),
            NoCouponErrorCode(778),

            NoValidResponse(101),
            UnknownError(102),

            Network(999);

            // Errors in the requests that shouldn't be retried
            companion object {
                val nonRetryableErrors: List<ErrorCode> = listOf(
                    InvalidCampaign,
                    CampaignExpired,
                    CampaignNotStartedYet,
                    CampaignUnavailable,
                    CampaignSameUserID,
                    LinkExpired,
                    UserIsNotNew,
                    SameDeviceID,
                    MaxUsageReached,
                    CampaignNotSetAsShared,
                    LinkStatusNotEnabled
                )

                /**
                 * Returns the first entry whose rawValue equals the argument, or null if there is
                 * none. A null argument also gives null, since every entry has a non-null
                 * rawValue.
                 */
                fun fromInt(rawValue: Int?) : ErrorCode? {
                    return enumValues<ErrorCode>().firstOrNull { it.rawValue == rawValue }
                }
            }
        }
    }

    /**
     * Recomputed on each access. Maps each activated id to its position in activatedCouponsIds,
     * and duplicates collapse to the first index, e.g. [A, B, A] gives {A=0, B=1}.
     */
    val activatedCouponsPriority : Map<GJCouponJoinedId, Int> get() {
        val mapOfActivatedCouponsCouponJoinedId = activatedCouponsIds.map { it to it }.toMap()
        val mapOfCouponJoinedIdWithIndex = mapOfActivatedCouponsCouponJoinedId.map {
            it.key to activatedCouponsIds.indexOf(it.key)
        }
        return mapOfCouponJoinedIdWithIndex.toMap()
    }

    /**
     * True when any coupon in the near-me map is flagged true, and false when the map is empty or
     * null.
     */
    val toOpenInNearMe: Boolean get() {
        return toOpenInNearMeForActivatedCouponsIDs?.values?.contains(true) ?: false
    }
}
