/*
 * Builds an identifier that compares by value from a coupon id and a campaign id, stored as
 * "coupon_campaign". The private constructor makes every instance come from the companion's from
 * overloads. Each overload returns null instead of throwing on bad input and passes its values to
 * the validated String or Int path.
 */
package com.fenraria.common.models.coupons

class GJCouponJoinedId private constructor(
    val couponId: String,
    val campaignId: String,
) {
    /**
     * Equality and hashing use only this string, so "007" and "7" give different ids even though
     * both parse to 7.
     */
    val value: String = "${couponId}_${campaignId}"

    override fun hashCode(): Int = value.hashCode()

    override fun toString(): String = value
    override fun equals(other: Any?): Boolean {
        return (other is GJCouponJoinedId) && value == other.value
    }

    companion object {

        fun from(
            couponId: String?,
            campaignId: String?
        ): GJCouponJoinedId? {
            // Each part must parse as an Int and be positive, so "0", "-3" and "abc" all yield
            // null.
            val couponIdNN = (couponId
                ?.takeIf { it.toIntOrNull()?.isAValidCouponId() == true })
                ?: return null
            val campaignIdNN = (campaignId
                ?.takeIf { it.toIntOrNull()?.isAValidCampaignId() == true })
                ?: return null
            return GJCouponJoinedId(
                couponId = couponIdNN,
                campaignId = campaignIdNN,
            )
        }

        fun from(
            couponId: Int?,
            campaignId: Int?
        ): GJCouponJoinedId? {
            val couponIdNN = (couponId?.takeIf { it.isAValidCouponId() })
                ?: return null
            val campaignIdNN = (campaignId?.takeIf { it.isAValidCampaignId() })
                ?: return null
            return GJCouponJoinedId(
                couponId = couponIdNN.toString(),
                campaignId = campaignIdNN.toString(),
            )
        }

    fun from(coupon: GJBaseCoupon?): GJCouponJoinedId? = coupon?.let {
        this.from(
            couponId = it.couponId,
            campaignId = it.campaignId,
        )
    }

    fun from(
        stringToSplit: String?,
    ): GJCouponJoinedId? {
        return stringToSplit?.let {
            // "12_34" splits into two parts and succeeds, while "12", "1_2_3" and "" give a part
            // count other than two and return null.
            val tmpSplitted = it.split("_")
            if (tmpSplitted.size != 2) return@from null
            this.from(
                couponId = tmpSplitted.first(),
                campaignId = tmpSplitted.last(),
            )
        }
     }

        val firstValidJoinedId: GJCouponJoinedId by lazy {
            // The !! holds because 1 passes both positivity checks.
            GJCouponJoinedId.from(stringToSplit = "1_1")!!
        }
    }

}
