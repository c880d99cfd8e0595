/*
 * Suspending action that selects the shop owning a given store by running a shop-selection use
 * case against the activity.
 */
package com.fenraria.common.activities.nearme

import com.fenraria.common.models.shops.useCases.GJSelectShopUseCase
import com.fenraria.common.models.stores.GJStore

class SelectShopForStoreAction (
    private val store: GJStore,
    private val activity: GJNearMeActivity
) {
    suspend operator fun invoke() {
        // A new use case is built on each call from the store's shopId, so nothing carries over
        // between invocations.
        val selectShopUseCase = GJSelectShopUseCase(store.shopId)
        selectShopUseCase.execute(activity)
    }
}
