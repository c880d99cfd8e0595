package com.fenraria.receipts_feature

import android.content.DialogInterface
import android.view.View
import com.fenraria.common.DynamicFeatures
import com.fenraria.common.GJEnvironment
import com.fenraria.common.components.GJRatingLayout.Companion.GJContainerDialogFragment
import com.fenraria.common.network.requests.GJUpdateBankAccountRequest
import com.fenraria.greenjinncoupons.AppHost
import com.fenraria.greenjinncoupons.R
import com.fenraria.profile_feature.activities.profile.GJProfileActivity
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClaimTest {

    /** Claim: without payment details the dialog leads to the profile; with them, the claim is confirmed and sent. */
    @Test fun aClaimNeedsPaymentDetailsThenIsConfirmedAndTheSecondAsksForARating() {
        val home = ReceiptsHost.home("carl@example.com")
        var receipts = ReceiptsHost.sendReceipt(home, 1, "Wholemeal loaf")
        val claim = receipts.findViewById<View>(R.id.receipts_claim)
        AppHost.backend.acceptReceipt(AppHost.backend.receiptIds.last())
        ReceiptsHost.pull(receipts.findViewById(R.id.receipts_swipe_refresh_layout))
        AppHost.waitFor("the claim button") { claim.isEnabled }

        claim.performClick()
        ReceiptsHost.answer(DialogInterface.BUTTON_POSITIVE, "Please add a payment method in your profile before claiming.")
        val profile = AppHost.started(receipts, GJProfileActivity::class.java)
        assertTrue(profile.getBooleanExtra(DynamicFeatures.InstalledOnlyApp.ActivitiesWithInputValues.Profile.kOpenAddPayment, false))

        runBlocking { GJEnvironment.userService.updateBankAccount(GJUpdateBankAccountRequest("12345678", "12-34-56", "Carl Doe")) }
        claim.performClick()
        ReceiptsHost.answer(DialogInterface.BUTTON_POSITIVE, "Your cashback will be sent to your payment account. Do you want to claim it now?")
        ReceiptsHost.answer(DialogInterface.BUTTON_NEUTRAL, "Your cashback is on its way to your payment account.")
        assertEquals(true, AppHost.backend.receipt(AppHost.backend.receiptIds.last())!!["claimed"])

        receipts = ReceiptsHost.sendReceipt(home, 1, "Semi-skimmed milk 2L")
        AppHost.backend.acceptReceipt(AppHost.backend.receiptIds.last(), BigDecimal("2.00"))
        ReceiptsHost.pull(receipts.findViewById(R.id.receipts_swipe_refresh_layout))
        val secondClaim = receipts.findViewById<View>(R.id.receipts_claim)
        AppHost.waitFor("the second claim button") { secondClaim.isEnabled }
        secondClaim.performClick()
        ReceiptsHost.answer(DialogInterface.BUTTON_POSITIVE, "Your cashback will be sent to your payment account. Do you want to claim it now?")
        ReceiptsHost.answer(DialogInterface.BUTTON_NEUTRAL, "Your cashback is on its way to your payment account.")
        var rating: GJContainerDialogFragment? = null
        AppHost.waitFor("the rating") {
            rating = receipts.supportFragmentManager.findFragmentByTag(GJContainerDialogFragment.tag) as GJContainerDialogFragment?
            rating?.layout != null
        }
        rating!!.layout!!.ratingBar.rating = 3f
        rating!!.layout!!.submitButton.performClick()
        AppHost.waitFor("the rating at the backend") { AppHost.backend.posted("user/rating").isNotEmpty() }
        assertEquals(listOf(3L, "Submitted"), AppHost.backend.posted("user/rating").single().let { listOf(it["rating"], it["action"]) })
    }

}
