/*
 * Fetches stores from the stores service, passing the newest saved store's modification time when
 * there is one, and saves the result keyed by id. The outcome of that save becomes isSuccessful
 * once execute has run.
 */
package com.fenraria.common.models.stores

import android.content.Context

import com.fenraria.common.GJEnvironment
import com.fenraria.common.models.persistence.GJCollectionsManager
import com.fenraria.common.useCase.GJSuspendableUseCase

import kotlinx.coroutines.withContext

class LoadStoresUseCase : GJSuspendableUseCase() {

    private var mIsSuccessful = false

    override suspend fun execute(context: Context?) {
        withContext(context = preferredDispatcher) {
            // A missing store or a zero or negative timestamp leaves this null, so the request
            // carries no lastModified.
            val lastModified = GJStore.lastModifiedStore()?.modified?.takeIf { it > 0 }
            val storesService = GJEnvironment.storesService
            // Thrown errors and unsuccessful responses both become null here, so the save below
            // still runs, with an empty map.
            val storesResponse = runCatching { storesService.getStores(lastModified) }.getOrNull()?.takeIf { it.isSuccessful }
            val stores = storesResponse?.body()?.stores ?: setOf()
            mIsSuccessful = GJCollectionsManager.suspendableCreateOrUpdate(stores.associateBy { it.id.toString() })
        }
    }

    override val isSuccessful: Boolean get() = mIsSuccessful
}
