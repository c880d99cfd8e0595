/*
 * Maps each notification type to the suspendable use cases to run when it arrives, and always adds
 * a feedback use case. Types without a branch get only the feedback use case. Because chainableAdd
 * copies into a set, any use cases that compare equal collapse into one.
 */
package com.fenraria.common.models.notifications

import com.fenraria.common.models.common.maps.asSingleton
import com.fenraria.common.models.couponPreferences.useCases.LoadCouponPreferencesUseCase
import com.fenraria.common.models.coupons.GJCouponJoinedId
import com.fenraria.common.models.coupons.useCases.GJLoadCouponUseCase
import com.fenraria.common.models.coupons.useCases.GJLoadCouponsUseCase
import com.fenraria.common.models.notifications.useCases.GJDeleteCouponsOfCampaignUseCase
import com.fenraria.common.models.notifications.useCases.GJPushNotificationFeedbackUseCase
import com.fenraria.common.models.receipts.GJRemoteId
import com.fenraria.common.models.receipts.useCases.GJLoadReceiptUseCase
import com.fenraria.common.models.receipts.useCases.GJLoadReceiptsUseCase
import com.fenraria.common.models.shops.useCases.LoadShopsFromServerUseCase
import com.fenraria.common.services.GJBigPictureNotificationService
import com.fenraria.common.services.GJUpdateCouponsService
import com.fenraria.common.useCase.GJReceiptReminderHandlingUseCase
import com.fenraria.common.useCase.GJSuspendableUseCase
import java.util.Collections

/**
 * Returns the collection of use cases that needs to be done on handling a notification.
 */
private val GJNotification.mUseCases: Collection<GJSuspendableUseCase>
    get() = when (type) {
        // Coupons are reloaded only when a load reason exists for this type; otherwise nothing
        // runs besides feedback.
        Type.EmailVerified -> GJLoadCouponsUseCase.Companion.Reason.withNotificationType(Type.EmailVerified)
            ?.let { GJLoadCouponsUseCase(it).asSingleton } ?: emptySet()
        /* Loads the listed receipts, or all the receipts when none is listed */
        Type.ReceiptsPaid, Type.ReceiptReopened -> {
            val takenReason = GJLoadReceiptUseCase.Reason.Notification.rawValue
            if (receiptIds.isNotEmpty()) {
                // Each listed receipt id is loaded on its own.
                receiptIds.map { GJLoadReceiptUseCase(takenReason, it) }
            } else {
                GJLoadReceiptsUseCase(takenReason).asSingleton
            }
        }
        // Pairs an optional coupon reload with a reload of one receipt by receiptId, which is null
        // for ReceiptPaid because its id is blanked in init.
        Type.ReceiptAccepted, Type.ReceiptRejected, Type.ReceiptPaid -> {
            listOfNotNull(

                GJLoadCouponsUseCase.Companion.Reason.withNotificationType(type)
                    ?.let { GJLoadCouponsUseCase(it) },

                GJLoadReceiptUseCase(
                    GJLoadReceiptUseCase.Reason.Notification.rawValue, GJRemoteId.from(receiptId)
                )

            )
        }
        // Reschedules the big picture job with this notification.
        Type.Image, Type.CouponWithImage ->
            GJBigPictureNotificationService.Companion.RescheduleOneShotJobUseCase(this).asSingleton
        Type.CouponsUpdate -> {
            /* Unite both lists and use the operator "plus()" to return a new one. */
            val addedAndRemovedCoupons: Collection<GJCouponJoinedId?> =
                (removedCouponJoinedIDs.orEmpty() + addedCouponJoinedIDs.orEmpty())
                    .map { GJCouponJoinedId.from(it) }
            // Between 1 and 10 ids each get their own coupon load; 0 ids or more than 10 trigger
            // the full update job instead. For example, 3 removed plus 8 added gives 11, so the
            // job is rescheduled.
            if (addedAndRemovedCoupons.isNotEmpty() && addedAndRemovedCoupons.size <= 10) {
                addedAndRemovedCoupons.map {
                    // Ids that GJCouponJoinedId.from cannot parse are passed on as null entries.
                    GJLoadCouponUseCase(
                        it, GJLoadCouponsUseCase.Companion.Reason.CouponsUpdateNotification
                    )
                }
            } else {
                GJUpdateCouponsService.rescheduleOneShotJobUseCase.asSingleton
            }
        }
        Type.CampaignBlocked -> {
            // Without a campaign id, no delete use case is created.
            campaignId?.let { campaignId ->
                GJDeleteCouponsOfCampaignUseCase(Collections.singleton(campaignId)).asSingleton
            } ?: emptyList()
        }
        Type.ShopsUpdate -> LoadShopsFromServerUseCase(Type.ShopsUpdate.rawValue).asSingleton
        Type.CouponPreferencesUpdate -> LoadCouponPreferencesUseCase().asSingleton
        // The reminder use case receives the whole notification rather than a single field.
        Type.ReceiptReminder -> GJReceiptReminderHandlingUseCase(this).asSingleton
        else -> emptyList()
    }

/**
 * Returns the full collection of use cases for a notification, that
 * also includes sending a feedback that the notification was received.
 */
val GJNotification.useCases: Collection<GJSuspendableUseCase>
    get() = mUseCases.chainableAdd(GJPushNotificationFeedbackUseCase(this))
