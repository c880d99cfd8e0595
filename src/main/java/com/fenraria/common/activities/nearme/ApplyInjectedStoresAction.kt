package com.fenraria.common.activities.nearme

import com.fenraria.common.models.stores.GJStore

class ApplyInjectedStoresAction (
    private val activity: GJNearMeActivity,
    private val stores: Map<Int, Collection<GJStore>>
) {
    suspend operator fun invoke() {
        // The map is cleared only when the key set changes; with the same keys, the existing
        // content is reloaded without clearing. The stores are given first, so a reload that
        // starts while the map clears reads them.
        val isClearing = activity.storesMapLayout.injectedStores.keys != stores.keys
        activity.storesMapLayout.injectedStores = stores
        if (isClearing)
            activity.storesMapLayout.clear()
        activity.storesMapLayout.reloadData()
        activity.storesMapLayout.calculateCameraUpdateToClosestStoreIfExists(3)
    }
}
