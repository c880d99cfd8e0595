/*
 * Decides which shop is the selected one and publishes its id. A requested id wins if that shop
 * exists. Otherwise the stored id is kept if its shop still exists, and failing both, the shop
 * with the highest priority is chosen. The id is posted to the shared settings LiveData. When no
 * shop exists at all, nothing is posted and isSuccessful stays false.
 */
package com.fenraria.common.models.shops.useCases

import android.content.Context
import com.fenraria.common.models.shops.GJShop
import com.fenraria.common.models.shops.suspendableAll
import com.fenraria.common.models.shops.suspendableWith
import com.fenraria.common.useCase.GJSuspendableUseCase
import com.fenraria.common.utils.GJLogger
import com.fenraria.common.utils.GJSharedSettings
import kotlinx.coroutines.withContext

class GJSelectShopUseCase(private val shopIdToSelect: Int? = null) : GJSuspendableUseCase() {

    /**
     * Stays false when no candidate shop is found, because execute returns before setting it.
     */
    private var mIsSuccessful = false

    override val isSuccessful get() = mIsSuccessful

    override suspend fun execute(context: Context?) = withContext(preferredDispatcher) {
        // Keep the requested id, or else the stored one, only if that shop exists
        var assignedShopId =
            shopIdToSelect?.takeIf { GJShop.suspendableWith(it) != null }
                ?: GJSharedSettings.selectedShopIdLiveData?.value?.takeIf {
                    // Checks that the stored id still matches a shop, so a deleted shop is not
                    // reselected.
                    GJShop.suspendableWith(
                        it
                    ) != null
                }

        // Get the shops offered by the app
        if (assignedShopId == null) {
            val shops = GJShop.suspendableAll()
            // If priorities are 1, 3 and 2, the shop with 3 is chosen. On a tie, the first of the
            // tied shops wins. An empty list returns early without posting anything.
            assignedShopId = shops.maxByOrNull { it.priority }?.id ?: return@withContext
        }

        // Save it
        GJSharedSettings.selectedShopIdLiveData?.postValue(assignedShopId)
        // Flag as success
        mIsSuccessful = true
    }

    /**
     * Tags log lines with GJShop and this use-case class.
     */
    private fun log(message: String) =
        GJLogger.logOperationOn(
            GJShop::class.java,
            this.javaClass,
            message
        )
}
