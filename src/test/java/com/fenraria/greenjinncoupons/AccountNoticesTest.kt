/*
 * Drives the home screen's info status bar and newsletter prompt through real dialogs, checking
 * each step's effect at AppHost.backend. Tests log in with a Facebook token or request account
 * deletion through use cases launched on the activity's mainScope. They then click the bar or
 * dialog buttons and wait for the next dialog or bar text. The helpers read the bar's texts and
 * the backend's record of the current session's user.
 */
package com.fenraria.greenjinncoupons

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.fenraria.common.GJEnvironment
import com.fenraria.common.models.GJUserCredentials
import com.fenraria.common.useCase.GJRequestAccountCancellationUseCase
import com.fenraria.common.utils.GJSharedSettings
import com.fenraria.greenjinncoupons.activities.main.GJMainActivity
import com.fenraria.profile_feature.useCases.GJLoginWithFacebookUseCase
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

/** The home screen's notices for the user's account: the info status bar and the newsletter prompt (JOBS.md B1). */
@RunWith(RobolectricTestRunner::class)
class AccountNoticesTest {

    @Test fun withNoEmailTheBarAsksForOneThenResendsTheVerificationMail() {
        val main = AppHost.launchHome()
        // A Facebook login without an email puts the bar into its no-email state.
        logInWithFacebook(main)
        AppHost.waitFor("the no-email notice") { bar(main) == listOf("Enter your email") }

        main.findViewById<View>(R.id.info_status_bar).performClick()
        val ask = AppHost.waitForDialog("Add your email address so that we can review your receipts.")
        ask.findViewById<EditText>(R.id.email_input).setText("ann@example.com")
        // Submitting the address sends the first verification mail; the neutral button dismisses
        // the confirmation.
        AppHost.press(ask, DialogInterface.BUTTON_POSITIVE)
        AppHost.press(AppHost.waitForDialog("We sent a verification email to ann@example.com."), DialogInterface.BUTTON_NEUTRAL)
        assertEquals(1, AppHost.backend.verificationEmailsSent("ann@example.com"))

        // The next start loads the user's info: the address waits for its verification.
        val again = AppHost.launchHome()
        AppHost.waitFor("the not-verified notice") { bar(again) == listOf("Your email address is not verified yet.") }
        again.findViewById<View>(R.id.info_status_bar).performClick()
        AppHost.press(AppHost.waitForDialog("Resend email"), DialogInterface.BUTTON_POSITIVE)
        AppHost.waitForDialog("We sent you the verification email again.")
        assertEquals(2, AppHost.backend.verificationEmailsSent("ann@example.com"))
    }

    @Test fun anAccountDeletionRequestShowsItsNoticeWhichAbortsIt() {
        val main = AppHost.launchHome()
        // The user asks for the deletion on the profile screen.
        main.mainScope.launch { GJRequestAccountCancellationUseCase().execute(main) }
        AppHost.press(AppHost.waitForDialog("Delete"), DialogInterface.BUTTON_POSITIVE)
        AppHost.waitFor("the deletion notice") { bar(main) == listOf("Account deletion requested") }
        // The backend records that the request can still be aborted.
        assertEquals(true, deletionRequest()["abort_enabled"])

        main.findViewById<View>(R.id.info_status_bar).performClick()
        AppHost.press(AppHost.waitForDialog("Your account is going to be deleted. Do you want to cancel the deletion?"), DialogInterface.BUTTON_POSITIVE)
        AppHost.waitFor("the deletion notice to go") { bar(main) != listOf("Account deletion requested") }
        // Aborting leaves an empty deletion request at the backend.
        assertEquals(emptyMap<String, Any?>(), deletionRequest())
    }

    @Test fun aUserWhoLoggedInDaysAgoIsAskedForTheNewsletter() {
        val main = AppHost.launchHome()
        logInWithFacebook(main)
        // A new Facebook user starts with the newsletter still to be asked.
        assertEquals("to_ask", user()["newsletter_subscription_status"])

        // Ten days after the login, the app opens again.
        GJSharedSettings.lastLoginMade = Date(System.currentTimeMillis() - 11L * 24 * 3600 * 1000)
        AppHost.launchHome()
        val prompt = AppHost.waitForDialog("Stay in the loop")
        // The right button subscribes, and the prompt then closes by itself.
        prompt.findViewById<View>(R.id.button_right).performClick()
        AppHost.waitFor("the subscription") { user()["newsletter_subscription_status"] == "subscribed" }
        assertEquals(false, prompt.isShowing)
    }

    private fun bar(main: GJMainActivity) = AppHost.texts(main.findViewById(R.id.info_status_bar))

    /**
     * !! fails when there is no session or the backend has no user for it.
     */
    private fun user() = AppHost.backend.userOf(GJEnvironment.sessionProvider.sessionId!!.value)!!

    private fun deletionRequest() = user()["account_deletion_request"] as Map<*, *>

    /** Facebook's own login screen can't run here: the test hands the app the token Facebook's SDK gives back. */
    private fun logInWithFacebook(main: GJMainActivity) {
        // Returns early when already logged in with Facebook, so the helper can be called again in
        // the same process.
        if (GJUserCredentials.current?.type == GJUserCredentials.Type.Facebook) return
        // Only the token string, application id, user id and source are set; the other arguments
        // are null.
        val token = AccessToken("fb-token-ann", "fb-app", "fb-user-ann", null, null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null)
        main.mainScope.launch { GJLoginWithFacebookUseCase(token, null).execute(main) }
        // The login has succeeded once the current credentials are of the Facebook type.
        AppHost.waitFor("the Facebook login") { GJUserCredentials.current?.type == GJUserCredentials.Type.Facebook }
    }
}
