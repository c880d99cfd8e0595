/*
 * Answers whether the captured store collection is empty, checking it again on every invocation
 * rather than once.
 */
package com.fenraria.common.components

import com.fenraria.common.models.stores.GJStore

internal class GJStoresMapLayoutReloadDataForStores212(private val storesToShowAsMarker: Collection<GJStore>): () -> Boolean {
    override fun invoke(): Boolean {
        return storesToShowAsMarker.isEmpty()
    }
}
