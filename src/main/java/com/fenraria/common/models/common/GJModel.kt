/*
 * Open base model that does not keep its map; toMap and allKeys default to empty.
 */
package com.fenraria.common.models.common

import com.fenraria.common.models.common.maps.GJMap

open class GJModel(map: GJMap) {

    open val toMap: GJMap get() = GJMap()

    open val allKeys: Collection<String>
        get() = emptyList()

}
