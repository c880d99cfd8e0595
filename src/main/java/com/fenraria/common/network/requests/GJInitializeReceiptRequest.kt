/*
 * Starts a receipt from selected coupons, photo ids, a currency, a shop id and a signature;
 * isValid requires every one to be set, and toMap turns each coupon triple into its own map.
 */
package com.fenraria.common.network.requests

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.dataSources.cart.GJCart
import com.fenraria.common.utils.GJTimeUtils
import com.fenraria.common.utils.safeFormat

import java.util.Date

class GJInitializeReceiptRequest(
    private val coupons: List<Triple<String?, Date?, GJCart.Companion.GJCouponSelectionOrigin>> = listOf(),
    private val photo_ids: List<String> = listOf(),
    private val currencyISO4217: String = "",
    private val shop_id: Int = -1,
    private val signature: String = ""
) : GJRequest() {

    override fun isValid(): Boolean {
        return (
                this.coupons.isNotEmpty() &&
                this.photo_ids.isNotEmpty() &&
                this.currencyISO4217.isNotEmpty() &&
                // -1 marks an unset shop
                this.shop_id != -1 &&
                this.signature.isNotEmpty()
                )
    }

    /**
     * The shop id is sent as a string, so 42 goes out as "42".
     */
    override val toMap: GJMap get() {
        return super.toMap
            .add(
                "coupons", this.coupons.map {

                    // Each coupon becomes a map of coupon_campaign_id, selected_at formatted with
                    // the UTC formatter through safeFormat, and the origin's raw value.
                    GJMap.withKeyValue("coupon_campaign_id", it.first)
                        .add("selected_at", GJTimeUtils.UTCDateFormatterWithUTCTimezone.safeFormat(it.second))
                        .add("selected_from", it.third.rawValue)

                }
            )
            .add("photo_ids",this.photo_ids)
            .add("currency",this.currencyISO4217)
            .add("shop_id",this.shop_id.toString())
            .add("signature",this.signature)

    }

}
