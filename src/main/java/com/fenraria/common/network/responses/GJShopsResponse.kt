/*
 * Reads the shop list and the near-me grouping assets from a shops response. The no-argument
 * constructor builds an instance from an empty map.
 */
package com.fenraria.common.network.responses

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getListOrEmpty
import com.fenraria.common.models.common.maps.getMapOrEmpty
import com.fenraria.common.models.shops.GJShop
import com.fenraria.common.utils.toGJMap

public class GJShopsResponse(map: GJMap) : GJResponse(map) {
    public constructor() : this(GJMap())

    /**
     * Entries that are not maps, or that are empty maps, are dropped before a GJShop is built.
     */
    public val shops: Collection<GJShop> = map.getListOrEmpty("shops")
        .asSequence()
        .mapNotNull { it as? Map<*, *> }
        .map { GJMap(it) }
        .filter { it.isEmpty().not() }
        .map { GJShop(it) }
        .toList()

    /**
     * Reads the nested path assets, then grouping_in_near_me, using getMapOrEmpty at each level.
     */
    public val groupingInNearMeAssets: GJMap = map
        .getMapOrEmpty("assets")
        .toGJMap
        .getMapOrEmpty("grouping_in_near_me")
        .toGJMap
}
