/*
 * Fetches the shop list from the shop service on the use case's preferred dispatcher. On a usable
 * response it replaces every stored GJShop with the fetched ones, keyed by id, and saves the
 * near-me grouping. It then hands the same response to the asset-loading use case. isSuccessful
 * reports only whether the store write succeeded, and is false when the request failed.
 */
package com.fenraria.common.models.shops.useCases

import android.content.Context
import com.fenraria.common.GJEnvironment
import com.fenraria.common.models.persistence.GJCollectionsManager
import com.fenraria.common.models.shops.GJShop
import com.fenraria.common.models.shops.suspendableDeleteAll
import com.fenraria.common.network.responses.GJShopsResponse
import com.fenraria.common.useCase.GJSuspendableUseCase
import com.fenraria.common.utils.GJLogger
import com.fenraria.common.utils.GJSharedSettings
import kotlinx.coroutines.withContext

class LoadShopsFromServerUseCase(val reason: String) : GJSuspendableUseCase() {
    private var mIsSuccessful = false
    override val isSuccessful: Boolean get() = mIsSuccessful
    override suspend fun execute(context: Context?) {
        withContext(preferredDispatcher) {
            log("going to load GJShop objects from server (reason: \"${reason}\")")
            val shopService = GJEnvironment.shopService
            // A failed request or a missing body leaves the stored shops untouched
            val response = kotlin.runCatching{ shopService.getShops() }.getOrNull()?.body()
            if (response == null) {
                log("failed to load GJShop objects from server")
                mIsSuccessful = false
                return@withContext
            }
            log("got ${response.shops.count()} GJShop objects from server)")
            // Stored shops are removed before the new ones are written.
            GJShop.suspendableDeleteAll()
            // associateBy keys each shop by its id string, so if two shops share an id only the
            // last one is stored.
            mIsSuccessful = GJCollectionsManager.suspendableCreateOrUpdate(response.shops.associateBy {
                it.id.toString()
            })
            GJSharedSettings.nearMeShopsGroup = response.groupingInNearMeAssets
            // Asset loading runs whatever the write result was, and its own outcome does not
            // change isSuccessful.
            GJLoadAllShopsAssetsUseCase(response).execute(context)
            }
    }
}

/**
 * Tags each log line with GJShop as the model and the concrete use case class as the operation.
 */
internal infix fun LoadShopsFromServerUseCase.log(message: String) = GJLogger.logOperationOn(GJShop::class.java, this::class.java, message)
