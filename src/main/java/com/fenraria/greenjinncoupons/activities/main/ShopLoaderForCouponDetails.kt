/*
 * Same lookup as ShopLoaderForCampaign: hands the shop id to GJShop.suspendableWith and returns
 * its nullable result.
 */
package com.fenraria.greenjinncoupons.activities.main

import com.fenraria.common.models.shops.GJShop
import com.fenraria.common.models.shops.suspendableWith

class ShopLoaderForCouponDetails : suspend (Int) -> GJShop? {

    override suspend fun invoke(shopID: Int) = GJShop.suspendableWith(shopID)
}
