/*
 * Extension helpers that give GJLoadCouponsUseCase its logging and analytics; JvmName fixes the
 * generated Java class name. The logging helpers pass GJCoupon as the subject and the use case's
 * runtime class as the actor to GJLogger. The tracking helpers build a GJMap keyed by TrackingKey
 * raw values and send it to GJEventsManager under the Start or End event name. They read the
 * receiver's reason, so both events of one run report the same trackingString.
 */
@file:JvmName("GJLoadCouponsUseCaseKt")

package com.fenraria.common.models.coupons.useCases

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.toInt
import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.tracking.GJEventsManager
import com.fenraria.common.utils.GJLogger

import java.util.UUID

//region Operation Logging //<editor-fold desc="Operation Logging">

internal fun GJLoadCouponsUseCase.log(message: String) = GJLogger.logOperationOn(GJCoupon::class.java, by = this::class.java, message = message)

/**
 * Takes the same arguments as log and success and differs only in the GJLogger channel it uses.
 */
internal fun GJLoadCouponsUseCase.error(message: String) = GJLogger.errorInOperationOn(GJCoupon::class.java, by = this::class.java, message = message)

internal fun GJLoadCouponsUseCase.success(message: String) = GJLogger.successInOperationOn(GJCoupon::class.java, by = this::class.java, message = message)

//</editor-fold>
//endregion

//region analytics
internal fun GJLoadCouponsUseCase.trackStartOnAnswer(uniqueId: UUID,
                      couponsBefore: Int) = GJEventsManager.track(name = GJLoadCouponsUseCase.Companion.TrackingEventName.Start.rawValue,
    properties = GJMap
        .withKeyValue(GJLoadCouponsUseCase.Companion.TrackingKey.Reason.rawValue, reason.trackingString)
        .add(GJLoadCouponsUseCase.Companion.TrackingKey.UniqueId.rawValue, uniqueId.toString())
        .add(GJLoadCouponsUseCase.Companion.TrackingKey.NumberOfCouponBefore.rawValue, couponsBefore))

/**
 * Success is sent as an Int through toInt. Duration is measured when this is called: a start at
 * 1000 ms and a call at 1450 ms gives 450, which on the success path includes the delete and save
 * as well as the request.
 */
internal fun GJLoadCouponsUseCase.trackEndOnAnswer(isSuccess: Boolean,
                    uniqueId: UUID,
                    couponsBefore: Int,
                    couponsAfter: Int,
                    startTimeMillis: Long) = GJEventsManager.track(name = GJLoadCouponsUseCase.Companion.TrackingEventName.End.rawValue,
    properties = GJMap.withKeyValue(GJLoadCouponsUseCase.Companion.TrackingKey.Success.rawValue, isSuccess.toInt)
        .add(GJLoadCouponsUseCase.Companion.TrackingKey.Reason.rawValue, reason.trackingString)
        .add(GJLoadCouponsUseCase.Companion.TrackingKey.UniqueId.rawValue, uniqueId.toString())
        .add(GJLoadCouponsUseCase.Companion.TrackingKey.NumberOfCouponBefore.rawValue, couponsBefore)
        .add(GJLoadCouponsUseCase.Companion.TrackingKey.NumberOfCouponAfter.rawValue, couponsAfter)
        .add(GJLoadCouponsUseCase.Companion.TrackingKey.Duration.rawValue, System.currentTimeMillis() - startTimeMillis)
)
//endregion
