/*
 * Loads the coupons listed on a receipt by turning its coupon ids into joined ids and handing them
 * to the parent's concurrent load. Before delegating, execute logs the start and returns early
 * with an error log when the receipt is null or has no coupons.
 */
package com.fenraria.common.models.coupons.useCases

import android.content.Context
import android.util.Log

import com.fenraria.common.models.coupons.GJCouponJoinedId
import com.fenraria.common.models.receipts.GJInitialisableReceipt

class GJLoadReceiptCouponsUseCase(
    val receipt: GJInitialisableReceipt? = null,
    val receiptReason: GJLoadCouponsUseCase.Companion.Reason
) : GJLoadGivenCouponsUseCase(
    couponJoinedIds = receipt?.coupons?.mapNotNull { GJCouponJoinedId.from(it.id) } ?: emptyList(),
    reason = receiptReason
) {

    override suspend fun execute(context: Context?) {
        log("START (reason: $receiptReason).")

        if(receipt == null) {
            error("No valid receipt found. END.")

            return
        }
        // Checks the receipt's raw coupon list, not the converted ids, so super still runs with an
        // empty list if no id converts.
        if(receipt.coupons.isEmpty()) {
            error("Receipt hasn't a valid list of coupon. END.")

            return
        }

        super.execute(context)

        log("Load coupons finished. END.")
    }

    private fun log(string: String) {
        Log.d(this::class.simpleName, "${this::class.simpleName}> $string")
    }

    private fun error(string: String) {
        Log.e(this::class.simpleName, "${this::class.simpleName}> $string")
    }

}
