package com.fenraria.receipts_feature

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import com.facebook.AccessToken
import com.fenraria.common.GJEnvironment
import com.fenraria.common.models.UserInfo
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.receipts.useCases.GJReceiptCreationUseCase
import com.fenraria.common.models.receipts.useCases.GJReceiptCreationUseCase.Companion.Error
import com.fenraria.greenjinncoupons.AppHost
import com.fenraria.greenjinncoupons.R
import com.fenraria.profile_feature.activities.waitingForEmailActivity.GJWaitingForEmailActivity
import com.fenraria.profile_feature.useCases.GJLoginWithFacebookUseCase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ReceiptCreationChecksTest {

    /** The creation checks run in order (an email, a verified one, a coupon in its window, a photo); then the cart's
     *  answers to the email checks: a full user with no email gives one (update_email), and the send waits for its
     *  verification (GJWaitingForEmailActivity) and goes on. */
    @Test fun theCreationChecksRunInOrderAndTheCartAsksForAVerifiedEmail() {
        val home = ReceiptsHost.home()
        fun errorFor(vararg user: Pair<String, Any>) =
            GJReceiptCreationUseCase(UserInfo(GJMap(mapOf("id" to 7.0, *user)))).also { runBlocking { it.execute(home) } }.error
        assertEquals(Error.UserHasNotValidEmail, errorFor("email" to "", "is_email_validated" to false))
        assertEquals(Error.EmailNotVerified, errorFor("email" to "ann@example.com", "is_email_validated" to false))
        assertEquals(Error.NoCouponSelected, errorFor("email" to "ann@example.com"))
        ReceiptsHost.select(home, "Wholemeal loaf")
        assertEquals(Error.NoPhotoProvided, errorFor("email" to "ann@example.com"))

        var loggedIn: Boolean? = null // Facebook's login hands the app this token
        GJLoginWithFacebookUseCase(AccessToken("fb-hal", "app", "hal", null, null, null, null, null, null, null), null).executeAsync(home) { loggedIn = it }
        AppHost.waitFor("the Facebook login") { loggedIn == true }
        val cart = ReceiptsHost.cart(home, 1)

        cart.findViewById<View>(R.id.cart_checkout).performClick()
        AppHost.waitFor("the email dialog") { ShadowDialog.getLatestDialog()?.findViewById<EditText>(R.id.email_input) != null }
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.email_input).setText("hal@example.com")
        ReceiptsHost.answer(DialogInterface.BUTTON_POSITIVE, "hal@example.com")
        val session = GJEnvironment.sessionProvider.sessionId!!.value
        AppHost.waitFor("the email at the backend") { (AppHost.backend.userOf(session)!!["user"] as List<Map<*, *>>)[0]["email"] == "hal@example.com" }

        runBlocking { GJEnvironment.userInfoDataSource.refresh() } // as home's pull to refresh does
        val sent = AppHost.backend.receiptIds.size
        cart.findViewById<View>(R.id.cart_checkout).performClick()
        AppHost.backend.confirmEmail("hal@example.com")
        val waiting = ReceiptsHost.follow(cart, GJWaitingForEmailActivity::class.java)
        AppHost.waitFor("the verified email") { waiting.isFinishing }
        shadowOf(cart).receiveResult(waiting.intent, shadowOf(waiting).resultCode, null)
        AppHost.waitFor("the receipt at the backend", 60) { AppHost.backend.receiptIds.size > sent && AppHost.backend.receipt(AppHost.backend.receiptIds.last())!!["status"] == 1 }
    }
}
