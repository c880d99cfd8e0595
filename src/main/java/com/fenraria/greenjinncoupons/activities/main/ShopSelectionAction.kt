package com.fenraria.greenjinncoupons.activities.main

import com.fenraria.common.models.shops.GJSelectableShop
import com.fenraria.common.models.shops.GJShop

internal class ShopSelectionAction(
    private val activity: GJMainActivity,
    private val shop: GJSelectableShop
        ) : () -> Unit {
    override fun invoke() {
        // The shop must also be a GJShop, or this cast throws ClassCastException.
        activity.onShopSelected(shop as GJShop)
    }
}
