/*
 * Refreshes one locally stored coupon from the coupon service, running on the default dispatcher.
 * A 404 or a body without a coupon deletes the local copy. A returned coupon replaces the local
 * copy and then triggers a cart coupon availability check. Any other failure only logs an error,
 * and isSuccessful tells whether the delete or update path was taken.
 */
package com.fenraria.common.models.coupons.useCases

import android.content.Context
import com.fenraria.common.GJEnvironment
import com.fenraria.common.models.common.maps.asSingleton
import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.models.coupons.GJCouponJoinedId
import com.fenraria.common.models.coupons.suspendableDelete
import com.fenraria.common.models.dataSources.cart.GJCheckCartCouponsAvailabilityUseCase
import com.fenraria.common.models.persistence.GJCollectionsManager
import com.fenraria.common.useCase.GJSuspendableUseCase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * couponId may be omitted here, but execute stops with an error when it is null; reason is sent to
 * the service as its raw value.
 */
class GJLoadCouponUseCase(
    val couponId: GJCouponJoinedId? = null,
    val reason: GJLoadCouponsUseCase.Companion.Reason
) : GJSuspendableUseCase() {

    /**
     * Stays false on every error path and becomes true only in the delete and update branches.
     */
    private var mIsSuccessful = false
    override val isSuccessful: Boolean get() { return mIsSuccessful }

    companion object {
        const val suggestedMaximumLoadCouponsCount = 10
        private const val couponDeletedStatusCode = 404
    }

    /**
     * Set only when the response carried a coupon; stays null after a deletion or a failure.
     */
    var couponFromServer : GJCoupon? = null
        private set

    override suspend fun execute(context: Context?): Unit = withContext(Dispatchers.Default) {
        log("START (reason: $reason).")


        when (couponId) {
            null -> {
                error("No valid ${GJCouponJoinedId::class.java} provided. END.")

                return@withContext
            }
            else -> {} // O.K. let's proceed
        }

        // any failure of the call is handled as a missing response
        val apiCall = runCatching {
                GJEnvironment.couponService.getCoupon(couponId.value, reason.rawValue)
            }.getOrNull()
        // A thrown call and a null response both land in the null branch. 404 is checked before
        // isSuccessful because it is a non-2xx code that still has a handled meaning.
        when (apiCall?.code()) {
            null -> {
                error("API failed for unknown not-handled reasons. END")

                return@withContext
            }
            couponDeletedStatusCode -> {
                log("API responded 404. Deleting the coupon in local collection")
                deleteCoupon()
                success("END (reason: $reason).")
                return@withContext
            }
            else -> {} // Not a 404? Let's proceed with other checks
        }

        if (!apiCall.isSuccessful) {
            error("API failed for unknown not-handled reasons. END")

            return@withContext
        } else {
            log("Good response from server. Going to analyze the content of response...")
        }

        // A successful response whose body has no coupon is handled like a 404 and removes the
        // local copy.
        when (val couponFromResponse = apiCall.body()?.coupon) {
            null -> {
                log("No coupon received from API. Deleting the coupon in local collection")
                deleteCoupon()
                success("END (reason: $reason).")
                return@withContext
            }
            else -> {
                log("New coupon received from API. Updating the local collection")

                mIsSuccessful = true
                couponFromServer = couponFromResponse

                // Builds a one-entry map keyed by the joined id, e.g. a coupon whose id resolves
                // to "A1" gives {"A1" to coupon}; an unresolvable id is keyed by an empty string.
                couponFromResponse.asSingleton.associateBy {
                    GJCouponJoinedId.from(it)?.value ?: ""
                }.let {
                    GJCollectionsManager.suspendableCreateOrUpdate(it)
                }

                // now that we have a new coupon...
                GJCheckCartCouponsAvailabilityUseCase().execute(context)

                success("END (reason: $reason).")
            }
        }
    }

    /**
     * The !! cannot fail here, because execute has already returned when couponId was null.
     */
    private suspend fun deleteCoupon() {
        mIsSuccessful = true
        listOf(couponId!!
        ).let {
            GJCoupon.suspendableDelete(it)
        }
    }

}
