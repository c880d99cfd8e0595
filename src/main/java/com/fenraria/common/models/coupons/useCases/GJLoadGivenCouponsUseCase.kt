/*
 * Loads a set of coupons by building one GJLoadCouponUseCase per joined id, all sharing the same
 * reason, and running them concurrently with pmap. Success is the AND of the single-coupon
 * results, and couponsFromServer collects whatever coupons came back; both are written only at the
 * end of execute.
 */
package com.fenraria.common.models.coupons.useCases

import android.content.Context

import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.models.coupons.GJCouponJoinedId
import com.fenraria.common.models.persistence.doAND
import com.fenraria.common.useCase.GJSuspendableUseCase
import com.fenraria.common.utils.pmap

open class GJLoadGivenCouponsUseCase(
    val couponJoinedIds: Collection<GJCouponJoinedId> = setOf(),
    val reason: GJLoadCouponsUseCase.Companion.Reason
) : GJSuspendableUseCase() {
    private var mIsSuccessful: Boolean = false
    override val isSuccessful: Boolean
        get() = mIsSuccessful
    var couponsFromServer: Collection<GJCoupon> = setOf(); private set

    override suspend fun execute(context: Context?) {
        val loadCouponsUseCases: Collection<GJLoadCouponUseCase> = couponJoinedIds.map { joinedId ->
            GJLoadCouponUseCase(
                couponId = joinedId,
                reason = reason
            )
        }
        // Loads every coupon concurrently
        val loadCouponsUseCasesChain: List<Any> = loadCouponsUseCases.pmap { useCase ->
            useCase.chainableExecute(context)
        }
        // chainableExecute results are typed Any, so only those that are GJLoadCouponUseCase
        // instances are kept, and any other result drops out of both the success check and the
        // coupon list.
        val loadCouponsUseCasesFiltered: List<GJLoadCouponUseCase> = loadCouponsUseCasesChain.filterIsInstance<GJLoadCouponUseCase>()

        val givenCouponsSuccessfully: Boolean = loadCouponsUseCasesFiltered.map { it.isSuccessful }.doAND()
        mIsSuccessful = givenCouponsSuccessfully

        // Null coupons are skipped, so this can hold coupons even when mIsSuccessful is false.
        couponsFromServer = loadCouponsUseCasesFiltered.mapNotNull { it.couponFromServer }
    }

}
