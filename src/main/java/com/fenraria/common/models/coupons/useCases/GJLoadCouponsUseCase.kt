/*
 * Fetches coupons from the coupon service for a given reason, replaces the locally stored coupons
 * with the server's set, and then re-checks cart coupon availability. execute runs on
 * Dispatchers.Default: it counts local coupons, tracks a start event, calls the service, and stops
 * early if the call throws or yields no coupons. On the empty path it tracks an end event with the
 * before count reused as the after count, so local data stays as it was. On success it deletes
 * stored coupons whose joined id is not in the server set, upserts the server coupons, tracks the
 * end event and runs the cart check. Callers read the outcome through isSuccessful and
 * resultFromServer after execute returns.
 */
package com.fenraria.common.models.coupons.useCases

import android.content.Context

import com.fenraria.common.GJEnvironment
import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.models.coupons.GJCouponJoinedId
import com.fenraria.common.models.coupons.suspendableCountAll
import com.fenraria.common.models.dataSources.cart.GJCheckCartCouponsAvailabilityUseCase
import com.fenraria.common.models.notifications.Type
import com.fenraria.common.models.persistence.GJCollectionsManager
import com.fenraria.common.models.persistence.toQuery
import com.fenraria.common.useCase.GJSuspendableUseCase

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** In case you need to load and save coupons **/
class GJLoadCouponsUseCase(val reason: Companion.Reason) : GJSuspendableUseCase() {

    /**
     * Holds the tracking event names and keys and the Reason values that every instance shares.
     */
    companion object {
        private const val maxNumberOfRetry = 10

        // <-- Tracking
        enum class TrackingEventName(val rawValue: String) {
            /**
             * Event names used by trackStartOnAnswer and trackEndOnAnswer, sent as rawValue.
             */
            Start("LoadCoupons START"),
            End("LoadCoupons END")
        }

        /**
         * Property keys: the start event uses Reason, UniqueId and NumberOfCouponBefore; the end
         * event adds Success, NumberOfCouponAfter and Duration.
         */
        enum class TrackingKey(val rawValue: String) {
            Success("Success"),
            UniqueId("Unique-id"),
            Reason("Reason"),

            NumberOfCouponBefore("#Coupons before"),
            NumberOfCouponAfter("#Coupons after"),
            Duration("Duration")
        }
        // --> Tracking

        enum class Reason(val rawValue: String,
                          val trackingString: String,
                          val notificationType: Type? = null) {
            /**
             * rawValue is the argument passed to getCoupons, and trackingString is the Reason
             * value in tracking.
             */
            Manual("manual", "Manual"),
            Recurrent("recurrent", "Recurrent"),
            ReceiptInitOrAddition("receipt_init_or_addition", "Receipt init or Addition"),
            /**
             * Notification-driven reasons reuse the Type rawValue both as the request value and as
             * the tracking string.
             */
            ReceiptAcceptedNotification(Type.ReceiptAccepted.rawValue, Type.ReceiptAccepted.rawValue, Type.ReceiptAccepted),
            ProfileUpdate("ProfileUpdate", "ProfileUpdate"),
            ReceiptPaidNotification(Type.ReceiptPaid.rawValue, Type.ReceiptPaid.rawValue, Type.ReceiptPaid),
            CouponsUpdateNotification(Type.CouponsUpdate.rawValue, Type.CouponsUpdate.rawValue, Type.CouponsUpdate),
            NoValidCouponsBecauseTime("no_valid_coupons_because_time", "No valid coupons because time"),
            NoValidCouponsBecauseEmpty("no_valid_coupons_because_empty", "No valid coupons because empty"),
            SharedCampaignActivated("shared_campaign_activated", "shared_campaign_activated"),
            AppStart("app_start", "app start"),
            CartCheck("cart_check", "cart_check"),
            ReceiptReminder("RECEIPT_REMINDER", "RECEIPT_REMINDER");

            companion object {
                /**
                 * Returns the first entry whose notificationType equals type;
                 * withNotificationType(Type.ReceiptPaid) gives ReceiptPaidNotification, while null
                 * matches Manual, the first entry left with the default null.
                 */
                fun withNotificationType(type: Type?): Reason? = Reason.values().firstOrNull { it.notificationType == type }
            }
        }
    }

    /**
     * Created once per instance, so the start and end events of one run carry the same id and can
     * be paired.
     */
    private val uniqueId = UUID.randomUUID()
    /** Valid if not empty and no problems encountered **/
    override val isSuccessful: Boolean
        get() = couponsFromServer.isNotEmpty()

    /**
     * Starts empty, so isSuccessful is false before execute runs and after any early return.
     */
    private var couponsFromServer: Collection<GJCoupon> = emptySet()
    val resultFromServer: Collection<GJCoupon>
        get() = couponsFromServer

    override suspend fun execute(context: Context?): Unit = withContext(Dispatchers.Default) {
        this@GJLoadCouponsUseCase.log("START (reason: $reason).")
        // Counted before anything is deleted, so it reflects the store as it was before this load.
        val previousNumberOfCoupons = GJCoupon.suspendableCountAll()
        trackStartOnAnswer(uniqueId, previousNumberOfCoupons)
        val requestStarted = System.currentTimeMillis()
        // runCatching turns any exception from getCoupons into null; a response whose body() is
        // null instead falls through to the empty-set case below.
        val response = GJEnvironment.couponService.runCatching { getCoupons(reason.rawValue) }.getOrNull()
        if (response == null) {
            this@GJLoadCouponsUseCase.error("API failed for unknown not-handled reasons. END")
            return@withContext
        }
        // A missing body or missing coupons becomes an empty set, which makes isSuccessful false.
        this@GJLoadCouponsUseCase.couponsFromServer = response.body()?.coupons ?: emptySet()
        if (!this@GJLoadCouponsUseCase.isSuccessful) {
            this@GJLoadCouponsUseCase.error("Using local data instead the ones got from server, because it is not valid. END.")
            // The before count is passed as the after count because storage was not touched.
            trackEndOnAnswer(false, uniqueId, previousNumberOfCoupons, previousNumberOfCoupons, requestStarted)
            return@withContext
        }

        // Delete all Coupons but the ones currently updated
        GJCollectionsManager.suspendableDelete(GJCoupon::class.java, GJCollectionsManager.Query.Type.CouponsWithIdNotEqualsToIds.toQuery(couponsFromServer.map { it.joinedId }))
        // associateBy keeps the last coupon per key, so coupons whose joined id cannot be built
        // all share the empty key; only one of them is kept, and saveTo rejects it.
        GJCollectionsManager.suspendableCreateOrUpdate(couponsFromServer.associateBy { GJCouponJoinedId.from(it)?.value ?: "" })
        // After is the size of the server collection, not a recount of the store, so it can exceed
        // what was saved when several coupons share one associateBy key.
        trackEndOnAnswer(true, uniqueId, previousNumberOfCoupons, couponsFromServer.size, requestStarted)
        // Runs only after storage holds the new set, with the same possibly null context.
        GJCheckCartCouponsAvailabilityUseCase().execute(context)
        this@GJLoadCouponsUseCase.success("END (reason: $reason).")
    }
}
