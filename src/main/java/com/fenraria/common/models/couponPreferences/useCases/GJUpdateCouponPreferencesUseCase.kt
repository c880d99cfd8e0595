/*
 * Saves the given selectable coupon preferences locally, keyed by name, and then sends only the
 * selected ones to the user service. Both steps run on preferredDispatcher. isSuccessful reflects
 * only the server update, not the local save that precedes it.
 */
package com.fenraria.common.models.couponPreferences.useCases

import android.content.Context
import com.fenraria.common.GJEnvironment
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.couponPreferences.GJSelectableCouponPreference
import com.fenraria.common.models.couponPreferences.selected
import com.fenraria.common.models.persistence.GJCollectionsManager
import com.fenraria.common.useCase.GJSuspendableUseCase
import kotlinx.coroutines.withContext

class GJUpdateCouponPreferencesUseCase(
    private val couponPreferences: Collection<GJSelectableCouponPreference>
) : GJSuspendableUseCase() {
    private var mIsSuccessful = false

    override val isSuccessful
        get() = mIsSuccessful

    override suspend fun execute(context: Context?) {
        withContext(preferredDispatcher) {

            // 1. Save Coupon Preferences
            GJCollectionsManager.suspendableCreateOrUpdate(couponPreferences.associateBy { it.name })

            // 2. Save User Coupon Preferences
            val selectedCouponPreferences = couponPreferences.selected
                .map { GJMap.withKeyValue("name", it.name) }
                .map { it.toStringsMap }
            // Example: selected preferences named A and B are sent as two string maps, each
            // holding only the key name with the value A or B. Any exception is turned into null,
            // which leaves isSuccessful false.
            val couponResponse = runCatching {
                GJEnvironment.userService.updateUserCouponPreferences(
                    selectedCouponPreferences
                )
            }.getOrNull()
            mIsSuccessful = couponResponse?.isSuccessful == true
        }
    }
}
