// Login and registration (JOBS.md B12-B17). One app start per class.
package com.fenraria.profile_feature

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.camera.core.HostCamera
import com.fenraria.common.GJEnvironment
import com.fenraria.common.models.GJUserCredentials.Type
import com.fenraria.common.network.requests.GJEmailRequest
import com.fenraria.greenjinncoupons.AppHost.backend
import com.fenraria.greenjinncoupons.AppHost.waitFor
import com.fenraria.greenjinncoupons.AppHost.waitForDialog
import com.fenraria.profile_feature.Screens.click
import com.fenraria.profile_feature.Screens.credentials
import com.fenraria.profile_feature.Screens.next
import com.fenraria.profile_feature.Screens.sessionUser
import com.fenraria.profile_feature.Screens.texts
import com.fenraria.profile_feature.Screens.type
import com.fenraria.profile_feature.activities.GJLoginActivity
import com.fenraria.profile_feature.activities.captchaWebView.GJLoginWebViewActivity
import com.fenraria.profile_feature.activities.login.GJQRLoginActivity
import com.fenraria.profile_feature.activities.register.GJRegisterActivity
import com.fenraria.profile_feature.activities.waitingForEmailActivity.GJWaitingForEmailActivity
import com.fenraria.profile_feature.activities.waitingForMagicLink.GJWaitingForMagicLinkActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MagicLinkLoginTest {
    @Test fun aRestrictedUserLogsInByMagicLinkFromTheCashbackTab() {
        // The waiting screen is reached for the address while the user is still restricted.
        val waiting = Screens.waitingScreenFor("ann@example.com")
        // The restricted user's id is kept to show that the link logs in that same user.
        val restrictedUserId = sessionUser["id"]
        assertTrue("ann@example.com" in waiting.texts())
        val home = Screens.open(backend.magicLink("ann@example.com")!!)
        // Both parts of the credentials pair must match: the e-mail type and this address.
        waitFor("the e-mail session") { credentials() == (Type.Email to "ann@example.com") }
        // The id is unchanged and only the address is added, so no new user is created.
        assertEquals(listOf(restrictedUserId, "ann@example.com"), listOf(sessionUser["id"], sessionUser["email"]))
        assertEquals("ann@example.com", GJEnvironment.userInfoDataSource.userInfoLiveData.value?.email)
        // After this first login the app goes on to registration.
        next(home, GJRegisterActivity::class.java)
    }
}

@RunWith(RobolectricTestRunner::class)
class MagicLinkWaitingTest {
    @Test fun theWaitingScreenResendsOpensTheMailAppAndConsumesAScannedQrCode() {
        val waiting = Screens.waitingScreenFor("qr@example.com")
        // Each mail carries a new hash, so a changed hash proves the resend went out.
        val firstHash = backend.magicLinkHash("qr@example.com")
        waiting.click(R.id.text_view_dint_receive_email)
        waitFor("a second mail") { backend.magicLinkHash("qr@example.com") != firstHash }
        waiting.click(R.id.button_open_email_app)
        // The mail app is opened through a selector intent that carries CATEGORY_APP_EMAIL.
        assertTrue(shadowOf(waiting).nextStartedActivity.selector.hasCategory(Intent.CATEGORY_APP_EMAIL))
        // With no mail app the button does nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        waiting.click(R.id.button_open_email_app)
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false)

        // The camera sees the QR code of the mailed link.
        val matrix = QRCodeWriter().encode(backend.magicLink("qr@example.com")!!, BarcodeFormat.QR_CODE, 480, 480)
        // The link's QR code is drawn as 480×480 black and white pixels for the camera double; the
        // matrix is indexed by x, then y.
        HostCamera.image = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888).apply {
            for (x in 0 until 480) for (y in 0 until 480) setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        waiting.click(R.id.button_open_qr_code)
        val qr = next(waiting, GJQRLoginActivity::class.java)
        waitFor("the scan") { qr.isFinishing }
        // The scan screen's result is passed back by hand, after which the waiting screen closes
        // with RESULT_OK and an e-mail session.
        shadowOf(waiting).receiveResult(qr.intent, shadowOf(qr).resultCode, shadowOf(qr).resultIntent)
        waitFor("the waiting screen to close") { waiting.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(waiting).resultCode)
        assertEquals(Type.Email to "qr@example.com", credentials())
        assertEquals("qr@example.com", sessionUser["email"])
    }
}

@RunWith(RobolectricTestRunner::class)
class MagicLinkRefusalsTest {
    @Test fun aUsedLinkAndAnUnknownLinkShowTheirDialogsAndTheSessionStays() {
        Screens.loggedIn("used@example.com")
        val link = backend.magicLink("used@example.com")!!
        // Opening the same link a second time gives the used-link dialog.
        val again = Screens.open(link)
        // The dismiss matters because shownDialog skips dialogs that no longer show, so the next
        // wait can only match the new dialog.
        waitForDialog(again.getString(R.string.error_410_magiclink)).dismiss()
        Screens.open(link.replaceAfter("hash=", "unknown"))
        waitForDialog(again.getString(R.string.S3A_message))
        // Neither refusal touches the session, which keeps its e-mail credentials.
        assertEquals(Type.Email to "used@example.com", credentials())
    }
}

@RunWith(RobolectricTestRunner::class)
class MagicLinkCaptchaTest {
    @Test fun aFourthUnusedLinkAsksForTheCaptchaAndTheRequestIsRepeatedOnceItIsSolved() {
        val email = Screens.emailScreen("cap@example.com")
        // The first three sends each lead straight to the waiting screen.
        repeat(3) {
            email.click(R.id.image_view)
            next(email, GJWaitingForMagicLinkActivity::class.java)
        }
        // The third link's hash is kept to show later that the solved captcha brought a new link.
        val thirdHash = backend.magicLinkHash("cap@example.com")
        // Backing out of the captcha asks for no link again.
        email.click(R.id.image_view)
        // The fourth send opens the captcha page instead of the waiting screen.
        val left = next(email, GJLoginWebViewActivity::class.java)
        val asked = backend.requests().size
        shadowOf(email).receiveResult(left.intent, Activity.RESULT_CANCELED, null)
        // A cancelled captcha must send nothing, so the three-second wait is expected to time out,
        // and its failure is the passing case.
        assertTrue(runCatching { waitFor("the request again", 3) { backend.requests().size > asked } }.isFailure)
        email.click(R.id.image_view)
        val captcha = next(email, GJLoginWebViewActivity::class.java)
        backend.solveCaptcha("cap@example.com")
        val page = captcha.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        page.webViewClient.shouldOverrideUrlLoading(page, "window://close")
        // Only the captcha screen's result code is passed back; no result intent is needed.
        shadowOf(email).receiveResult(captcha.intent, shadowOf(captcha).resultCode, null)
        // Once solved, the send is repeated and leads to the waiting screen for the same address.
        assertEquals("cap@example.com", next(email, GJWaitingForMagicLinkActivity::class.java).intent.getStringExtra("email"))
        assertNotEquals(thirdHash, backend.magicLinkHash("cap@example.com"))
    }
}

@RunWith(RobolectricTestRunner::class)
class RegisterTest {
    @Test fun afterAFirstLoginTheUserCompletesNamesGenderAndDateOfBirth() {
        val names = next(Screens.loggedIn("reg@example.com"), GJRegisterActivity::class.java)
        names.type(R.id.field_first_name, "Reg")
        names.type(R.id.field_last_name, "X")
        names.click(R.id.registration_next_name)
        // A one-letter last name is refused with the invalid second-name toast.
        assertEquals(names.getString(com.fenraria.common.R.string.not_valid_second_name_toast_message), ShadowToast.getTextOfLatestToast())
        // The padded " Smith " is accepted and saved trimmed, as the final check of "Smith" shows.
        names.type(R.id.field_last_name, " Smith ")
        names.click(R.id.registration_next_name)

        val gender = next(names, GJRegisterActivity::class.java)
        // The gender field is chosen by a raw touch-down event rather than a click; at the end the
        // saved sex is "female".
        gender.findViewById<View>(R.id.field_gender).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        gender.click(R.id.registration_next_gender)

        val date = next(gender, GJRegisterActivity::class.java)
        date.click(R.id.date_fields)
        waitFor("the date picker") { ShadowDialog.getLatestDialog() is DatePickerDialog }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(1991, 4, 17) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the date") { "1991" in date.texts() }
        date.click(R.id.registration_complete)
        // Closing the last step marks the profile as saved.
        waitFor("the profile to be saved") { date.isFinishing }
        assertEquals(listOf("Reg", "Smith", "female", "1991-05-17"), listOf("first_name", "last_name", "sex", "birth_date").map { sessionUser[it] })
        assertEquals("Reg Smith", GJEnvironment.userInfoDataSource.userInfoLiveData.value?.fullName)
    }
}

@RunWith(RobolectricTestRunner::class)
class FacebookLoginTest {
    @Test fun theFacebookLoginResultGivesAFacebookSession() {
        val main = Screens.home()
        val restrictedUserId = sessionUser["id"]
        // A restricted user who opens the cashback tab gets the login screen.
        main.click(com.fenraria.greenjinncoupons.R.id.menu_item_cashback)
        val login = next(main, GJLoginActivity::class.java)
        login.click(R.id.button_facebook)
        Screens.facebookAllows(login, "fb-user-1")
        waitFor("the Facebook session") { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertEquals(Type.Facebook to "fb-user-1", credentials())
        // Unlike the magic link, a Facebook login gives a different user id from the restricted
        // one.
        assertNotEquals(restrictedUserId, sessionUser["id"])
    }
}

@RunWith(RobolectricTestRunner::class)
class AppleLoginTest {
    /** Apple's page, in the sign-in dialog's WebView, redirects to the app's redirect uri with [query] and its state. */
    private fun signInWithApple(login: GJLoginActivity, query: String) {
        login.click(R.id.button_sign_in_with_apple)
        val fragments = login.supportFragmentManager
        // The fragment's view becomes a WebView once Apple's page is loading; until then the wait
        // keeps polling.
        waitFor("Apple's page") { fragments.findFragmentByTag("SignInWithAppleFragment")?.view is WebView }
        val page = fragments.findFragmentByTag("SignInWithAppleFragment")!!.view as WebView
        // The redirect reuses the state from the URL the page loaded, so it matches the sign-in
        // that the dialog started.
        val state = Uri.parse(shadowOf(page).lastLoadedUrl).getQueryParameter("state")
        page.webViewClient.shouldOverrideUrlLoading(page, "https://www.app.example/about/?state=$state&$query")
    }

    @Test fun anAppleLoginGivesASessionAndItsRefusalsShowTheirDialogs() {
        val main = Screens.home()
        main.click(com.fenraria.greenjinncoupons.R.id.menu_item_cashback)
        val login = next(main, GJLoginActivity::class.java)
        // The user JSON carries the names and address, URL-encoded into the query beside the code.
        signInWithApple(login, "code=apple-1&user=" + Uri.encode("""{"name":{"firstName":"Ada","lastName":"Apple"},"email":"ada@example.com"}"""))
        waitFor("the Apple session") { login.isFinishing }
        assertEquals(Type.Apple to "ada@example.com", credentials())
        assertEquals("Ada", sessionUser["first_name"])
        next(login, GJRegisterActivity::class.java)

        // A second sign-in with an address that is already used shows the dialog for its use
        // during an Apple login.
        signInWithApple(login, "code=apple-2&user=" + Uri.encode("""{"email":"ada@example.com"}"""))
        waitForDialog(login.getString(R.string.email_already_used_another_account_during_login_with_apple_error_title)).dismiss()
        // A code that comes with no user data shows the other already-used dialog.
        signInWithApple(login, "code=apple-3")
        waitForDialog(login.getString(R.string.email_already_used_by_another_account_error_title))
        // Both refusals leave the first Apple session in place.
        assertEquals(Type.Apple to "ada@example.com", credentials())
    }
}

@RunWith(RobolectricTestRunner::class)
class WaitingForEmailTest {
    @Test fun theScreenResendsTheVerificationMailAndClosesOnceTheEmailIsVerified() {
        Screens.home()
        // The restricted user gave an address, as the app's no-email dialog sends it; it isn't verified yet.
        GJEnvironment.userService.updateEmail(GJEmailRequest("bea@example.com")).execute()
        // The screen is built through its controller, so pause and resume can be driven by hand
        // below.
        val controller = Robolectric.buildActivity(GJWaitingForEmailActivity::class.java).setup()
        val waiting = controller.get()
        waitFor("the address") { "bea@example.com" in waiting.texts() }
        waiting.click(R.id.text_view_dint_receive_email)
        // The count reaches two with the resend, so one mail had already gone out before it.
        waitFor("a second verification mail") { backend.verificationEmailsSent("bea@example.com") == 2 }
        // Pausing and resuming makes the screen refresh the user, and it stays open while the
        // address is unverified.
        controller.pause().resume()
        waitFor("the refresh") { GJEnvironment.userInfoDataSource.userInfoLiveData.value?.isEmailValidated == false }
        assertTrue(!waiting.isFinishing)

        backend.confirmEmail("bea@example.com")
        controller.pause().resume()
        waitFor("the screen to close") { waiting.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(waiting).resultCode)
    }
}
