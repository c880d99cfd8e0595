/*
 * Runs the full logout on the default dispatcher. It clears the current credentials, tells the
 * session service, and drops session tokens. It then runs a batch of cleaning use cases for
 * settings, user data, photos, stores, coupons, shops, receipts, image cache, Facebook and,
 * optionally, deep links. Persisted collections are cleared last, and the outcome is true only
 * when both the batch and the collections step report success.
 */
package com.fenraria.common.useCase

import android.content.Context
import android.util.Log
import com.fenraria.common.DeepLinks
import com.fenraria.common.GJEnvironment
import com.fenraria.common.models.GJUserCredentials
import com.fenraria.common.models.common.maps.chainabledAdd
import com.fenraria.common.models.couponPreferences.GJCouponPreference
import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.models.dataSources.cart.GJCart
import com.fenraria.common.models.dataSources.cart.remove
import com.fenraria.common.models.persistence.GJCollectionsManager
import com.fenraria.common.models.receipts.useCases.GJLoadReceiptsUseCase
import com.fenraria.common.models.shops.GJShop
import com.fenraria.common.models.stores.GJStore
import com.fenraria.common.network.extensions.safeExecute
import com.fenraria.common.utils.GJSharedSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * When false, deep links are kept and the cart is removed directly after the cleaning batch
 * instead.
 */
class GJLogoutUseCase(private val isDeepLinksCleaningEnabled: Boolean = true) : GJSuspendableUseCase() {

    private var mIsSuccessful: Boolean = false


    override val isSuccessful: Boolean
        get() = mIsSuccessful

    override suspend fun execute(context: Context?) {
        withContext(Dispatchers.Default) {
            log("START")
            if (context == null) {
                log("The GJLogoutUseCase can be executed only with a valid context. FAIL")
                return@withContext
            }

            val currentUserCredentials = GJUserCredentials.current
            val currentUserType = currentUserCredentials?.type

            // Credentials are cleared before the full-user check, so a guest or missing user still
            // ends up signed out locally while the result stays false.
            GJUserCredentials.current = null

            if (currentUserCredentials == null || currentUserType == null || currentUserType.isFullUser.not()) {
                log("The GJLogoutUseCase can be executed only when the current GJUserCredentials object is a full user (email, fb, ...)")
                return@withContext
            }

            // The server response is not inspected; local cleanup proceeds whatever it returns.
            GJEnvironment.sessionService.logout().safeExecute()

            GJEnvironment.sessionProvider.sessionId = null
            GJEnvironment.sessionProvider.refreshToken = null


            // Built as a set, so an instance listed twice runs only once; adding the deep-link use
            // case turns the set into a list.
            val cleaningUseCases = setOf(
                GJSharedSettings.logoutUseCase,
                GJEnvironment.userInfoDataSource.logoutUseCase,
                GJEnvironment.photoDataSource.logoutUseCase,
                GJStore.clearUseCase,
                GJCoupon.Companion.InstantiatedUseCases.clearUseCase,
                GJShop.Companion.InstantiatedUseCases.clearUseCase,
                GJCouponPreference.Companion.InstantiatedUseCases.clearUseCase,
                GJLoadReceiptsUseCase.logoutUseCase,
                GJCoilClearUseCase(),
                GJLogOutFromFacebookUseCase(),
            ).let { sets ->
                if (isDeepLinksCleaningEnabled) {
                    sets.toMutableList().chainabledAdd(DeepLinks.logoutUseCase).toList()
                } else {
                    sets
                }
            }

            // Runs every cleaning use case with the same context and yields one Boolean for the
            // whole batch.
            val wereCacheAndSharedPreferencesCleaned = cleaningUseCases.executeAllUseCasesSync(context)

            if (isDeepLinksCleaningEnabled.not()) {
                // If deep links are not cleared the data source cart is reset at this point, after the execution of all the use cases
                GJCart.remove()
            }

            // Collections are cleaned last, after the optional cart removal.
            val areCollectionsCleaned =
                GJCollectionsManager.logoutUseCase.chainableExecute(context).isSuccessful

            mIsSuccessful = areCollectionsCleaned && wereCacheAndSharedPreferencesCleaned
        }
    }

    internal fun log(message: String) {
        Log.d("GJLogoutUseCase", "GJLogoutUseCase> $message")
    }
}
