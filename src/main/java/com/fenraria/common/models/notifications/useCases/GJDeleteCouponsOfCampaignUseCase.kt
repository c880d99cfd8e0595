package com.fenraria.common.models.notifications.useCases

import android.content.Context

import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.models.coupons.GJCouponJoinedId
import com.fenraria.common.models.coupons.suspendableAllThatBelongToCampaignsWithIds
import com.fenraria.common.models.coupons.suspendableDelete
import com.fenraria.common.useCase.GJSuspendableUseCase

import kotlinx.coroutines.withContext

/**
 * @param campaignIds: all coupons that belong to the given campaign ids will be deleted.
 */
class GJDeleteCouponsOfCampaignUseCase(private val campaignIds: Collection<Number>) : GJSuspendableUseCase() {

    /**
     * Set true after the delete has run or when no coupon is found. It stays false for empty input.
     */
    private var mIsSuccessful = false

    override val isSuccessful: Boolean get() {
        return mIsSuccessful
    }

    override suspend fun execute(context: Context?) = withContext(preferredDispatcher) {

            // Empty input logs an error and returns before any query.
            if (campaignIds.isEmpty()) {
                mIsSuccessful = false
                // Set the error
                error("The given campaign ids is empty")
                return@withContext
            }

            // Get all coupons of the campaign
            val coupons: Sequence<GJCoupon> = GJCoupon.suspendableAllThatBelongToCampaignsWithIds(campaignIds)

            // Coupons without a joinedId are skipped, and toSet drops duplicate ids.
            val validCouponsIdsSet: Set<GJCouponJoinedId> = coupons.mapNotNull { it.joinedId }.toSet()

            if (validCouponsIdsSet.isEmpty()) {
                // Set the success message
                success("No coupon are found for the given campaign id.")
                mIsSuccessful = true
                return@withContext
            }

            // If the delete throws, mIsSuccessful stays false.
            GJCoupon.suspendableDelete(validCouponsIdsSet)

            // Set the success message
            success("${validCouponsIdsSet.size} ${GJCoupon::class.java} objects are deleted")

            mIsSuccessful = true
    }
}
