/*
 * Builds one GJStore for each map entry in the stores list of a response.
 */
package com.fenraria.common.network.responses

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getListOrEmpty
import com.fenraria.common.models.stores.GJStore

public class GJStoresResponse(map: GJMap) : GJResponse(map) {
    /**
     * Non-map entries are skipped, but empty maps still become stores, unlike the shop filter.
     */
    public val stores: Collection<GJStore> =
        map.getListOrEmpty("stores")
            .mapNotNull { it as? Map<*, *> }
            .map { GJMap(it) }
            .map { GJStore(it) }
}
