/*
 * Splits shops by whether groupingKey equals "other", sorts them by ascending priority, and picks
 * the highest-priority one, or null when empty.
 */
package com.fenraria.common.models.shops

val Collection<GJShop>.filterMainShops: Collection<GJShop>
    get() = this.filter { it.groupingKey != "other" }

val Collection<GJShop>.filterOthersShops: Collection<GJShop>
    get() = this.filter { it.groupingKey == "other" }

val Collection<GJShop>.sortedByPriority: List<GJShop> get() {
    return this.sortedBy { it.priority }
}

val <E: GJShop> Collection<E>.higherPriority: E? get() {
    return this.maxByOrNull { it.priority }
}
