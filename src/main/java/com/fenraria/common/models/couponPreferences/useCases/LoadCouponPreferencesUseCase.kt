/*
 * Fetches every coupon preference and the user's chosen ones from the user service, and marks each
 * coupon as selected when its name appears in the user's list. It then saves the result locally
 * and exposes it through couponPreferences. If either request is unsuccessful, it reads the
 * locally stored preferences instead. Both paths set isSuccessful to true.
 */
package com.fenraria.common.models.couponPreferences.useCases

import android.content.Context
import com.fenraria.common.GJEnvironment
import com.fenraria.common.models.couponPreferences.GJCouponPreference
import com.fenraria.common.models.couponPreferences.GJSelectableCouponPreference
import com.fenraria.common.models.couponPreferences.suspendableAll
import com.fenraria.common.models.persistence.GJCollectionsManager
import com.fenraria.common.network.extensions.safeIsSuccessful
import com.fenraria.common.useCase.GJSuspendableUseCase
import kotlinx.coroutines.withContext

class LoadCouponPreferencesUseCase() : GJSuspendableUseCase() {
    /**
     * Empty until execute completes. It is written only from inside execute.
     */
    var couponPreferences: Collection<GJSelectableCouponPreference> = setOf()
        private set
    private var mIsSuccessful = false

    override val isSuccessful
        get() = mIsSuccessful

    override suspend fun execute(context: Context?) {
        withContext(preferredDispatcher) {

            // 1. Fetch coupon preferences and user coupon preferences
            val couponPreferencesResponse = GJEnvironment.userService.runCatching {
                couponPreferences()
            }.getOrNull()
            val userCouponPreferencesResponse = GJEnvironment.userService.runCatching {
                userCouponPreferences()
            }.getOrNull()

            // Example: server coupons A, B and C with a user list containing only B give A
            // unselected, B selected and C unselected. A missing body gives an empty collection.
            if (couponPreferencesResponse.safeIsSuccessful && userCouponPreferencesResponse.safeIsSuccessful) {

                // 2. Get list of user coupons names
                val userCouponsNames =
                    userCouponPreferencesResponse?.body()?.couponsPreferences?.map { it.name } ?: setOf()

                // 3. Create an selectable list of coupons preferences
                val couponsPreferences: Collection<GJSelectableCouponPreference> =
                    couponPreferencesResponse?.body()?.couponsPreferences?.map { it.toSelectable(userCouponsNames.contains(it.name)) }
                        ?: setOf()

                // 4. Save the result to local database
                GJCollectionsManager.suspendableCreateOrUpdate(couponsPreferences.associateBy { it.name })
                // Saving before assigning keeps the stored collection and the exposed collection
                // the same.
                couponPreferences = couponsPreferences
                mIsSuccessful = true
            } else {
                // Fall back to the locally saved coupon preferences
                couponPreferences = GJCouponPreference.suspendableAll()
                // The fallback also counts as success, so this flag does not tell a fresh load
                // apart from a local read.
                mIsSuccessful = true
            }
        }
    }
}
