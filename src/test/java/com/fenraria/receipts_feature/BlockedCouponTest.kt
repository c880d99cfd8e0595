package com.fenraria.receipts_feature

import android.content.DialogInterface
import com.fenraria.greenjinncoupons.AppHost
import com.fenraria.greenjinncoupons.R
import com.fenraria.receipts_feature.activities.receipts.GJReceiptsActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 517: a coupon the backend no longer takes is left out of the receipt once the user proceeds anyway. */
@RunWith(RobolectricTestRunner::class)
class BlockedCouponTest {

    private val question = "Some coupons in your cart can't be sent with this receipt. Send the receipt with the others?"

    @Test fun aBlockedCouponIsLeftOutWhenTheUserProceedsAnyway() {
        val home = ReceiptsHost.home("fay@example.com")
        val cart = ReceiptsHost.cart(home, 1, "Semi-skimmed milk 2L", "Wholemeal loaf")
        // The block comes after the coupons are in the cart, so it only shows up at checkout.
        AppHost.backend.blockCoupon("101_10")
        cart.findViewById<android.view.View>(R.id.cart_checkout).performClick()
        // The question is the dialog's message, passed to ReceiptsHost.answer with the positive
        // button to choose sending the receipt with the other coupons.
        ReceiptsHost.answer(DialogInterface.BUTTON_POSITIVE, question)

        ReceiptsHost.follow(cart, GJReceiptsActivity::class.java) // which sends what is pending
        // The last receipt id at the backend is polled, with 60 passed as the wait's limit, until
        // that receipt has status 1 and its coupon ids are exactly the unblocked coupon's id.
        AppHost.waitFor("the receipt with the other coupon", 60) {
            AppHost.backend.receipt(AppHost.backend.receiptIds.last())!!.let { it["status"] == 1 && (it["coupons"] as List<Map<*, *>>).map { c -> c["id"] } == listOf("102_10") }
        }
    }

}
