/*
 * Reads influencer counters and a commission total from the top-level map. It also offers the
 * commission as a money amount in the response's currency.
 */
package com.fenraria.common.network.responses

import com.fenraria.common.models.common.GJMoneyAmount
import com.fenraria.common.models.common.asMoneyValueInt
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getInt
import com.fenraria.common.models.common.maps.getString
import java.math.BigDecimal

class GJInfluencerStatsResponse(map: GJMap) : GJResponse(map) {
    val activatedCampaigns: Int = map.getInt("activated_campaigns")
    val redemptionsNumber: Int = map.getInt("redemptions_number")
    val totalCommission: Int = map.getInt("total_commission")
    val currencyISO4217: String = map.getString("currency")

    /**
     * Recomputed on each access. For example, a totalCommission of 1250 is passed through
     * asMoneyValueInt, and the result is paired with the "currency" string.
     */
    val totalMoney: GJMoneyAmount get() {
        val value: BigDecimal = totalCommission.toBigDecimal().asMoneyValueInt

        return GJMoneyAmount(value, currencyISO4217)
    }
}
