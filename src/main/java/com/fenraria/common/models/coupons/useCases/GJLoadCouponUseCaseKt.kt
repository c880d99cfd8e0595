/*
 * Logging helpers for GJLoadCouponUseCase that tag every message with the GJCoupon class and the
 * use case's runtime class, one each for plain logs, errors and successes.
 */
package com.fenraria.common.models.coupons.useCases

import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.utils.GJLogger

internal fun GJLoadCouponUseCase.log(message:String) =
    GJLogger.logOperationOn(GJCoupon::class.java, this.javaClass, message)

internal fun GJLoadCouponUseCase.error(message:String) =
    GJLogger.errorInOperationOn(GJCoupon::class.java, this.javaClass, message)

internal fun GJLoadCouponUseCase.success(message:String) =
    GJLogger.successInOperationOn(GJCoupon::class.java, this.javaClass, message)
