/*
 * Handles a receipt reminder: if the cart holds selected coupons, it reloads them from the server
 * and reposts the original notification with a randomly chosen translated title and message. The
 * message group is "A" when no reloaded coupon is Available, "B" when there are no receipts and
 * the user is a full user, "C" when there are no receipts and the user is not, and "D" otherwise.
 * isSuccessful turns true only when showNotification runs. All of this work runs on
 * preferredDispatcher.
 */
package com.fenraria.common.useCase

import android.content.Context
import android.util.Log
import com.fenraria.common.models.GJUserCredentials
import com.fenraria.common.models.coupons.GJCouponStatus
import com.fenraria.common.models.coupons.useCases.GJLoadCouponsUseCase
import com.fenraria.common.models.coupons.useCases.GJLoadGivenCouponsUseCase
import com.fenraria.common.models.dataSources.cart.GJCart
import com.fenraria.common.models.notifications.GJNotification
import com.fenraria.common.models.notifications.Type
import com.fenraria.common.models.notifications.show
import com.fenraria.common.models.receipts.GJReceipt
import com.fenraria.common.models.receipts.suspendableAllSequence
import kotlinx.coroutines.withContext

class GJReceiptReminderHandlingUseCase(originalNotification: GJNotification) : GJSuspendableUseCase() {

    override suspend fun execute(context: Context?) = withContext(preferredDispatcher) {

        // Stored before the null check because showNotification reads the field, not the
        // parameter.
        this@GJReceiptReminderHandlingUseCase.context = context
        if (context == null) {
            log("No context has been provided")
            return@withContext
        }

        val allHeldCoupons = GJCart.liveData.value ?: run {
            log("The current ${GJCart::class.simpleName} object is null, no need to updated so.")
            return@withContext
        }

        if (allHeldCoupons.selectedCouponJoinedIdPerShopId.isEmpty()) {
            log("The current ${GJCart::class.simpleName}  object is empty , no need to updated so.")
            return@withContext
        }

        // Merges the per-shop id lists into one list, for example {shop1: [a, b], shop2: [c]}
        // becomes [a, b, c].
        val allHeldCouponIds = allHeldCoupons.selectedCouponJoinedIdPerShopId.values.flatten()

        val translation = GJLanguageJSON.from("translation", context)


        val loadGivenCouponsUseCase = GJLoadGivenCouponsUseCase(allHeldCouponIds, GJLoadCouponsUseCase.Companion.Reason.ReceiptReminder)

        // chainableExecute returns the use case itself, which is cast to read the coupons it
        // loaded.
        val allCouponsOnServer = (loadGivenCouponsUseCase.chainableExecute() as GJLoadGivenCouponsUseCase).couponsFromServer


        // Coupons in any status other than Available are treated as gone.
        val allCouponsThatStillExist = allCouponsOnServer.filter {

            it.statusEnumMember == GJCouponStatus.Available

        }

        if (allCouponsThatStillExist.isEmpty()) {
            // The user has 0 valid coupon...


            showNotification(translation.string("A").random())
            return@withContext

        }


        //Has the user at least 1 receipt?
        val receipts = GJReceipt.suspendableAllSequence()

        // When there are no credentials or isFullUser is null, neither this check nor the next
        // matches, so the flow falls through to group "D".
        if (receipts.count() == 0 && GJUserCredentials.current?.type?.isFullUser == true) {

            showNotification(translation.string("B").random())
            return@withContext

        }

        if (receipts.count() == 0 && GJUserCredentials.current?.type?.isFullUser == false) {

            showNotification(translation.string("C").random())
            return@withContext

        }

        showNotification(translation.string("D").random())

    }

    private fun showNotification(content: GJNotificationTitleMessage) {

        val context = this.context ?: return

        // Set before show, so the use case counts as successful once a message has been chosen,
        // even if display fails.
        mIsSuccessful = true

        // The title, body, and type keys are overwritten; every other key from the original
        // notification's map is kept.
        val notification = GJNotification(this.originalNotification.toMap.apply {

            this["title"] = content.title
            this["body"] = content.message
            this["type"] = Type.Other.rawValue

        })
        notification.show(context)

    }

    private var context: Context? = null
    private var mIsSuccessful = false
    private var originalNotification = originalNotification
    /**
     * Read-only view of mIsSuccessful, which only showNotification sets.
     */
    override val isSuccessful: Boolean get() = mIsSuccessful

    private fun log(string: String) = Log.d(GJReceiptReminderHandlingUseCase::class.simpleName.toString(), "${GJReceiptReminderHandlingUseCase::class.simpleName}> $string")


}
