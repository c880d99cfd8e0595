/*
 * Drops coupons that are no longer available from the current cart's per-shop selections and
 * writes the cart back. Each distinct selected coupon's status is looked up once, and every shop's
 * list is then filtered against those statuses.
 */
package com.fenraria.common.models.dataSources.cart

import android.content.Context
import com.fenraria.common.models.coupons.GJCouponJoinedId
import com.fenraria.common.models.coupons.GJCouponStatus
import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.models.coupons.suspendableCouponFor
import com.fenraria.common.useCase.GJSuspendableUseCase
import com.fenraria.common.utils.pmap
import kotlinx.coroutines.withContext

class GJCheckCartCouponsAvailabilityUseCase : GJSuspendableUseCase() {

  /**
   * Stays false when the cart is null or empty, because that path returns before the flag is set.
   */
  private var mIsSuccessful = false
  override val isSuccessful: Boolean
      get() = mIsSuccessful

  override suspend fun execute(context: Context?) {

    withContext(preferredDispatcher) {

      val cart = GJCart.liveData.value
        ?.takeIf { !it.isEmpty() } ?: run {
        GJCart.log("The current ${GJCart::class.simpleName} object is empty or null, no need to updated so.")
        return@withContext
      }

      // Turning the ids into a set means a coupon selected for several shops is looked up only
      // once.
      val couponJoinedIds = cart.selectedCouponJoinedIdPerShopId.values.flatten().toSet()

      val couponsStatusPerJoinedIds = couponJoinedIds
        .pmap {
          // A coupon that cannot be found maps to null, which never equals Available, so it is
          // removed later.
          it to GJCoupon.suspendableCouponFor(it)?.statusEnumMember
        }.toMap()

      // Keep only the coupons that are still available, per shop
      cart.selectedCouponJoinedIdPerShopId = cart.iterator.asSequence()
        .map { (shopId, joinedCouponIds) ->
          shopId to joinedCouponIds
            .filter { couponsStatusPerJoinedIds[it] == GJCouponStatus.Available }
            .mapNotNull { GJCouponJoinedId.from(it.value) }
        }.toMap()

      cart.let { GJCart(it.toMap) }.write()
      mIsSuccessful = true
    }
  }
}
