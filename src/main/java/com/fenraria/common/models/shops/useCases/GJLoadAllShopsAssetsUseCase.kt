/*
 * Prefetches shop images so they are ready before they are shown. It gathers asset URLs from the
 * shops already stored locally and from the response's groupingInNearMeAssets values that are
 * strings parsing as URLs. It loads them all through the shared image loader, five at a time, and
 * then counts how many loads succeeded. isSuccessful reports whether at least one image loaded.
 * Without a context it logs an error and returns, so the counter stays at zero.
 */
package com.fenraria.common.models.shops.useCases

import android.content.Context
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.fenraria.common.models.shops.GJShop
import com.fenraria.common.models.shops.getAssetsURLs
import com.fenraria.common.models.shops.suspendableAll
import com.fenraria.common.network.GJNetwork
import com.fenraria.common.network.responses.GJShopsResponse
import com.fenraria.common.useCase.GJSuspendableUseCase
import com.fenraria.common.utils.GJLogger
import com.fenraria.common.utils.chunkedPmap
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GJLoadAllShopsAssetsUseCase(
    val response: GJShopsResponse,
) : GJSuspendableUseCase() {

    /**
     * Written only once, at the end of execute. It stays 0 before execute runs or when the context
     * is missing, so isSuccessful is false in both cases.
     */
    private var successCounter: Int = 0
    /**
     * Passed to chunkedPmap as the chunk size, which limits how many image loads are started
     * together.
     */
    private val maxNumberOfImageLoadingAtTheSameTime = 5

    override val isSuccessful: Boolean get() {
        return successCounter > 0
    }

    /**
     * Runs on the IO dispatcher, so the database read and the image loads stay off the caller's
     * thread.
     */
    override suspend fun execute(context: Context?): Unit = withContext(Dispatchers.IO) {
        log("START")
        if (context == null) {
            error("it's required a valid context!. FAIL.")
            log("END")
            return@withContext
        }

        /**
         * Load shop assets
         * get the already cached assets from db
         */
        val dbShops = GJShop.suspendableAll()
        /**
         * get the online assets and download them together with the db ones
         */
        val onlineAssets =
            response.groupingInNearMeAssets.mapNotNull { entry ->
                (entry.value as? String)?.let { runCatching { URL(it) }.getOrNull() }
            }
        val dbAssets = dbShops.getAssetsURLs()
        // The two lists are joined as they are, so a URL found in both is requested once per
        // occurrence. For example, 3 stored and 4 online URLs give 7 requests.
        val assetRequests = (dbAssets + onlineAssets).chunkedPmap(maxNumberOfImageLoadingAtTheSameTime) { url ->
            val request =
                ImageRequest.Builder(context)
                    .data(url.toString())
                    .build()
            // Suspends until this load finishes. A failed load comes back as an error result
            // instead of throwing, so one bad URL does not stop the others.
            GJNetwork.defaultImageLoader.execute(request)
        }
        // Each request is loaded to its end, so only loads that completed successfully are
        // counted.
        successCounter = assetRequests.filter { it is SuccessResult }.size

        log("END $successCounter")
    }
}

/**
 * Tags each log line with GJShop and the concrete use-case class.
 */
private fun GJLoadAllShopsAssetsUseCase.log(message: String) =
    GJLogger.logOperationOn(
        GJShop::class.java,
        this.javaClass,
        message
    )

private fun GJLoadAllShopsAssetsUseCase.error(message: String) =
    GJLogger.errorInOperationOn(
        GJShop::class.java,
        this.javaClass,
        message
    )

private fun GJLoadAllShopsAssetsUseCase.success(message: String) =
    GJLogger.successInOperationOn(
        GJShop::class.java,
        this.javaClass,
        message
    )

private fun GJLoadAllShopsAssetsUseCase.warning(message: String) =
    GJLogger.warningInOperationOn(
        GJShop::class.java,
        this.javaClass,
        message
    )
