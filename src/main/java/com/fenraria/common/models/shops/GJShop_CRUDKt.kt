/*
 * Reads and deletes stored GJShop records through GJCollectionsManager, with a callback or as
 * suspend functions, and builds near-me shop groups from all shops.
 */
package com.fenraria.common.models.shops

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.persistence.GJCollectionsManager
import com.fenraria.common.models.persistence.read
import com.fenraria.common.models.persistence.toQuery

import kotlinx.coroutines.Job

// CRUD.

fun GJShop.Companion.all(onDone: ((Collection<GJShop>) -> Unit)?): Job {
    // The callback, if given, receives the results converted to a set.
    return GJCollectionsManager.read(GJShop::class.java) { onDone?.invoke(it.toSet()) }
}
suspend fun GJShop.Companion.suspendableAll(): Collection<GJShop> {
    return GJCollectionsManager.suspendableReadSequence(GJShop::class.java).toSet()
}
suspend fun GJShop.Companion.suspendableWith(id: Int?): GJShop? {
    // Queries by a single id, which may be null; the first match, or null, is returned.
    val query = GJCollectionsManager.Query.Type.ShopsWithIdEqualsToId.toQuery(setOf(id))
    return GJCollectionsManager.suspendableReadSequence(GJShop::class.java, query).firstOrNull()
}
suspend fun GJShop.Companion.suspendableDeleteAll(): Boolean {
    return GJCollectionsManager.suspendableDelete(GJShop::class.java)
}

suspend fun GJShop.Companion.suspendableAllNearMeShopsGroup(): Collection<GJNearMeShopsGroup> {
    val shops = suspendableAll()

    // One group per groupingInNearMeKey, compared case-insensitively; the first spelling seen
    // becomes the title.
    return shops
        .map { GJNearMeShopsGroup(GJMap.withKeyValue("title", it.groupingInNearMeKey)) }
        .distinctBy { it.title.lowercase() }
        .mapNotNull { group ->
            val shops = shops.filter { it.groupingInNearMeKey.equals(group.title, ignoreCase = true) }
            // A group's priority is one above its members' highest; e.g. priorities 3 and 5 give
            // 6.
            group.priority = (shops.maxOfOrNull { it.priority } ?: 0) + 1
            group.shops = shops
            return@mapNotNull group
        }
}
