/*
 * Sends an empty coupon-preference list to the user service, then reloads coupon preferences into
 * local storage through LoadCouponPreferencesUseCase. Both steps run on preferredDispatcher.
 */
package com.fenraria.common.models.couponPreferences.useCases

import android.content.Context
import com.fenraria.common.GJEnvironment
import com.fenraria.common.useCase.GJSuspendableUseCase
import kotlinx.coroutines.withContext

class GJSelectAllCouponPreferencesUseCase : GJSuspendableUseCase() {
    private var mIsSuccessful = false

    override val isSuccessful
        get() = mIsSuccessful

    override suspend fun execute(context: Context?) {
        withContext(preferredDispatcher) {

            // 1. Set every coupons as selectable preference
            val userService = GJEnvironment.userService
            val couponResponse = runCatching {
                userService.updateUserCouponPreferences(
                    listOf()
                )
            }.getOrNull()
            // A thrown exception or an unsuccessful response leaves this false. The reload below
            // still runs, and its own result is never read, so this flag reports only the update
            // call.
            mIsSuccessful = couponResponse?.isSuccessful == true

            // 2. Load the new coupons preferences and save it
            LoadCouponPreferencesUseCase().execute()
        }
    }
}
