/*
 * Suspends to resolve a shop from its integer id through GJShop.suspendableWith.
 */
package com.fenraria.greenjinncoupons.activities.main

import com.fenraria.common.models.shops.GJShop
import com.fenraria.common.models.shops.suspendableWith

internal class ShopByIdLookup {
    suspend operator fun invoke(id: Int) = GJShop.suspendableWith(id)
}
