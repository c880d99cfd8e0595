/*
 * A no-argument callback bound to one shop; invoking it hands that shop to the activity's
 * onShopSelected.
 */
package com.fenraria.greenjinncoupons.activities.main

import com.fenraria.common.models.shops.GJSelectableShop

internal class ShopSelectionAction(
    private val activity: GJMainActivity,
    private val shop: GJSelectableShop
        ) : () -> Unit {
    override fun invoke() {
        activity.onShopSelected(shop)
    }
}
