/*
 * Models a titled group of shops read from a map: title comes from the map under kTitle, while
 * priority and shops sit outside the map and are set afterwards.
 */
package com.fenraria.common.models.shops

import com.fenraria.common.models.common.GJModel
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getString

@Suppress("RedundantVisibilityModifier")
public open class GJNearMeShopsGroup(map: GJMap) : GJModel(map) {

    public companion object {
        public const val kTitle = "title"
    }

    public val title: String = map.getString(kTitle)
    public var priority: Int = 0
    public var shops: Collection<GJShop> = emptyList()

    /**
     * Priority and shops are not in the map, so they are copied after construction; without this
     * the item would have priority 0 and no shops.
     */
    public fun asItem(isSelected: Boolean) = GJSelectableNearMeShopsGroup(
        map = toMap.add(GJSelectableNearMeShopsGroup.kIsSelected, isSelected)
    ).also {
        it.priority = this@GJNearMeShopsGroup.priority
        it.shops = this@GJNearMeShopsGroup.shops
    }

    override val toMap: GJMap get() {
        return super.toMap.add(key = kTitle, value = this.title)
    }
}
