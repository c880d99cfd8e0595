// The profile and its screens (JOBS.md B18, B19). One app start per class.
package com.fenraria.profile_feature

import android.Manifest
import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.fenraria.common.GJEnvironment
import com.fenraria.common.adapters.GJSelectableCouponAdapter
import com.fenraria.common.layouts.GJCouponsGridLayout
import com.fenraria.common.models.GJMutableRegisterValues
import com.fenraria.common.models.GJNewsletterStatus
import com.fenraria.common.models.GJUserCredentials
import com.fenraria.common.models.Gender
import com.fenraria.common.models.receipts.useCases.GJLoadReceiptsUseCase
import com.fenraria.common.useCase.GJUpdateUserUseCase
import com.fenraria.common.utils.GJSharedSettings
import com.fenraria.greenjinncoupons.AppHost
import com.fenraria.greenjinncoupons.AppHost.backend
import com.fenraria.greenjinncoupons.AppHost.press
import com.fenraria.greenjinncoupons.AppHost.waitFor
import com.fenraria.greenjinncoupons.AppHost.waitForDialog
import com.fenraria.greenjinncoupons.activities.main.GJMainActivity
import com.fenraria.profile_feature.Screens.click
import com.fenraria.profile_feature.Screens.next
import com.fenraria.profile_feature.Screens.profile
import com.fenraria.profile_feature.Screens.sessionStatus
import com.fenraria.profile_feature.Screens.sessionUser
import com.fenraria.profile_feature.Screens.shown
import com.fenraria.profile_feature.Screens.texts
import com.fenraria.profile_feature.Screens.type
import com.fenraria.profile_feature.activities.bankPaymentDetails.GJBankPaymentDetailsActivity
import com.fenraria.profile_feature.activities.contact.GJContactActivity
import com.fenraria.profile_feature.activities.couponPreferences.GJCouponPreferencesActivity
import com.fenraria.profile_feature.activities.couponPreferences.ViewModel
import com.fenraria.profile_feature.activities.documents.GJDocumentsActivity
import com.fenraria.profile_feature.activities.faq.GJFAQDetailActivity
import com.fenraria.profile_feature.activities.faq.GJFAQListActivity
import com.fenraria.profile_feature.activities.paypalConnect.GJPayPalConnectActivity
import com.fenraria.profile_feature.activities.profile.GJProfileActivity
import com.fenraria.profile_feature.activities.treasureLinkUserInput.GJTreasureLinkUserInputActivity
import com.fenraria.profile_feature.activities.tutorial.GJTutorialActivity
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Date
import java.util.GregorianCalendar

/**
 * Walks one logged-in user through the profile screen, checking each action against the backend
 * and the shared settings: the user update, the newsletter switch, the layout toggle, the
 * tutorial, the debug views, a camera avatar and the account deletion request.
 */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @Test fun theProfileShowsTheUserAndItsActionsReachTheBackend() {
        // Logging in by the mailed link gives an e-mail user, so the profile shows the address and
        // the logged-in actions.
        val home = Screens.loggedIn("pat@example.com")
        // The register screen's update, and the answer to the home screen's newsletter question.
        val values = GJMutableRegisterValues.Builder().withFirstName("Pat").withLastName("Lee").build()
            .apply { gender = Gender.Male; dateOfBirth = GregorianCalendar(1980, 0, 2).time }
        // The use case runs in the home screen's scope, and launch returns at once. Waiting for
        // the Job to complete keeps the name, gender and birth date update from racing the
        // profile's own load.
        val update = home.mainScope.launch { GJUpdateUserUseCase(null, values.toFinalized).execute(home) }
        waitFor("the update") { update.isCompleted }
        // Setting the status on the config source stands for the answer to the home screen's
        // question. The wait confirms that GJSharedSettings took it up, so the newsletter switch
        // starts off and one tap turns it on.
        GJEnvironment.configDataSource.newsletterStatus = GJNewsletterStatus.unsubscribed
        waitFor("the answer") { GJSharedSettings.newsletterStatus == GJNewsletterStatus.unsubscribed }

        val profile = profile(home)
        waitFor("the user") { "pat@example.com" in profile.texts() }
        assertTrue(profile.texts().containsAll(listOf("Pat Lee", "pat@example.com", "Add a payment method")))
        assertTrue(profile.texts().any { it.startsWith("Member since ") && "Version 3.1.0" in it })
        profile.click(R.id.newsletter_switch)
        // The backend's GET user reply for this session reads "subscribed" only once the switch's
        // change has been sent.
        waitFor("the newsletter flag") { sessionStatus("newsletter_subscription_status") == "subscribed" }
        profile.click(R.id.toggle_button)
        // One tap on the toggle switches the stored coupon item layout to List.
        assertEquals(GJSelectableCouponAdapter.Companion.Type.List, GJSharedSettings.couponItemViewsLayout)
        profile.click(R.id.view_tutorial)
        // Turning the phone rebuilds the tutorial from its saved pages, whose buttons still close it.
        val tutorial = Robolectric.buildActivity(GJTutorialActivity::class.java, AppHost.started(profile, GJTutorialActivity::class.java)).setup().recreate()
        tutorial.get().click(R.id.button_bottom)
        assertTrue(tutorial.get().isFinishing)
        // Eight taps on the gender row are what this test needs before the backend region view,
        // one of the debug views, is shown.
        repeat(8) { profile.click(R.id.profile_gender_container_view) }
        waitFor("the debug views") { profile.shown(R.id.view_backend_region) }

        // The camera app writes its picture to the FileProvider file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        profile.click(R.id.image_view_camera_icon)
        // The camera intent carries the output Uri in EXTRA_OUTPUT. The file is written under
        // filesDir, named by that Uri's last path segment, as the camera app would write it.
        val camera = shadowOf(profile).nextStartedActivityForResult.intent
        File(profile.filesDir, camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!).outputStream().use {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // RESULT_OK with null data matches a camera app that wrote straight to EXTRA_OUTPUT, so
        // the profile must read the picture from the file.
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null)
        waitFor("the new avatar") { sessionUser["avatar_url"] != null }
        // Two waits: first the backend stores an avatar URL, then the user info LiveData carries
        // that same URL, which shows the app reloaded the user after the upload.
        waitFor("the avatar in the profile") { GJEnvironment.userInfoDataSource.userInfoLiveData.value?.imageUrl == sessionUser["avatar_url"] }

        profile.click(R.id.view_account_deletion)
        // The confirmation dialog is found by its title string and confirmed with the positive
        // button. The profile finishes once the request has gone through.
        press(waitForDialog(profile.getString(com.fenraria.common.R.string.request_account_deletion_alert_title)), BUTTON_POSITIVE)
        waitFor("the deletion request") { profile.isFinishing }
        // The backend records the request with a to_execute_at key, and the app's data source
        // marks the request active.
        assertTrue((sessionStatus("account_deletion_request") as Map<*, *>).containsKey("to_execute_at"))
        assertEquals(true, GJEnvironment.userInfoDataSource.accountDeletionRequestModel.value?.isActive)
    }
}

/**
 * A user who has not logged in sees the login buttons instead of logout. The test redeems a reward
 * code through the profile and then logs in with Facebook from the profile.
 */
@RunWith(RobolectricTestRunner::class)
class RestrictedProfileTest {
    @Test fun aRestrictedUserUsesARewardCodeAndLogsInWithFacebookFromTheMask() {
        val home = Screens.home()
        val profile = profile(home)
        // The logout view is hidden only once the restricted credentials are loaded.
        waitFor("the credentials") { !profile.shown(R.id.view_log_out) }
        assertTrue(listOf(R.id.button_login, R.id.button_facebook, R.id.button_sign_in_with_apple).all { profile.shown(it) })

        profile.click(R.id.reward_code)
        val reward = next(profile, GJTreasureLinkUserInputActivity::class.java)
        reward.type(R.id.promo_code_text, "ab")
        reward.click(R.id.send_button)
        // A two-character code is rejected on the phone: the field's error becomes the too_short
        // string and nothing is sent.
        waitFor("the field check") { reward.findViewById<android.widget.EditText>(R.id.promo_code_text).error == reward.getString(R.string.too_short) }
        reward.type(R.id.promo_code_text, backend.publishSharedLink(7))
        reward.click(R.id.send_button)
        waitFor("the activated coupon") { reward.isFinishing }
        // Robolectric does not route results between activities built apart, so the result is
        // handed on by hand: from the reward screen to the profile, and from the profile to home.
        shadowOf(profile).receiveResult(reward.intent, shadowOf(reward).resultCode, shadowOf(reward).resultIntent)
        // The profile forwards the activated coupon's id under kCouponToShow, here "201", for home
        // to show.
        assertEquals("201", shadowOf(profile).resultIntent.getStringExtra(GJMainActivity.kCouponToShow))
        shadowOf(home).receiveResult(profile.intent, shadowOf(profile).resultCode, shadowOf(profile).resultIntent)
        waitFor("the coupon on home") { "Mature cheddar 400g" in AppHost.texts(home.bottomSheetLayout) }

        // The first profile finished with the coupon result, so a new profile screen is opened for
        // the login.
        val again = profile(home)
        waitFor("the mask") { again.shown(R.id.button_facebook) }
        again.click(R.id.button_facebook)
        // facebookAllows answers the Facebook SDK's login activity with a token for "fb-user-2".
        // The profile finishes once the app has a Facebook session.
        Screens.facebookAllows(again, "fb-user-2")
        waitFor("the Facebook session") { again.isFinishing }
        assertEquals(GJUserCredentials.Type.Facebook, GJUserCredentials.current?.type)
    }
}

/**
 * Logs out an e-mail user and checks that the old session and its data are gone, and that the app
 * carries on as a new restricted user.
 */
@RunWith(RobolectricTestRunner::class)
class ProfileLogoutTest {
    @Test fun loggingOutEndsTheSessionClearsTheUserAndHomeGoesOnAsANewRestrictedUser() {
        val home = Screens.loggedIn("out@example.com")
        // The session id and user id are captured before logout so that the later checks can tell
        // the new user from the old one.
        val session = GJEnvironment.sessionProvider.sessionId!!.value
        val userId = sessionUser["id"]
        val profile = profile(home)
        waitFor("the logout button") { profile.shown(R.id.view_log_out) }
        GJLoadReceiptsUseCase.setLastReceiptsUpdate(profile, Date())
        profile.click(R.id.view_log_out)
        waitFor("the logout") { profile.isFinishing }
        assertNull("the next user loads every receipt", GJLoadReceiptsUseCase.getLastReceiptsUpdate(profile))
        // The backend no longer knows the old session once logout has reached it.
        assertNull(backend.userOf(session))
        waitFor("a new restricted user") { GJUserCredentials.current?.type == GJUserCredentials.Type.Restricted }
        // The new restricted user must come with a session id that differs from the one captured
        // before logout.
        waitFor("its session") { GJEnvironment.sessionProvider.sessionId?.value?.let { it != session } == true }
        assertNotEquals(userId, sessionUser["id"])
        assertEquals("", sessionUser["email"])
        // No stored user info value may still hold the old address.
        assertTrue("out@example.com" !in GJSharedSettings.userInfoSharedPreferences.all.values.toString())
    }
}

@RunWith(RobolectricTestRunner::class)
class ProfilePaymentTest {
    /**
     * Waits for the payment spinner to go, opens the payment picker dialog and clicks the entry
     * whose text is the string [item]. For example, R.string.bank_account is found by scanning the
     * adapter's items for that string. first throws if no entry matches.
     */
    private fun choose(profile: GJProfileActivity, item: Int) {
        waitFor("the payment refresh") { !profile.shown(R.id.network_spinner) }
        profile.click(R.id.profile_payment_container)
        val choices = (waitForDialog(profile.getString(R.string.select_payment_method)) as AlertDialog).listView
        val index = (0 until choices.adapter.count).first { choices.adapter.getItem(it) == profile.getString(item) }
        // performItemClick gets a view from the adapter at that index, so the list's click
        // listener fires as it would for a real tap.
        choices.performItemClick(choices.adapter.getView(index, null, choices), index, 0)
    }

    private fun shows(profile: GJProfileActivity, text: String) =
        waitFor("\"$text\"") { text in profile.texts(R.id.profile_payment_container) }

    @Test fun aUkUserConnectsPayPalThenABankAccountThenRemovesThePaymentMethod() {
        val profile = profile(Screens.loggedIn("pay@example.com"))
        choose(profile, R.string.paypal_account)
        val payPal = next(profile, GJPayPalConnectActivity::class.java)
        val page = payPal.findViewById<WebView>(com.fenraria.greenjinncoupons.R.id.web_view)
        // The state parameter is taken from the URL the web view loaded, because the redirect must
        // echo it back.
        val state = Uri.parse(shadowOf(page).lastLoadedUrl).getQueryParameter("state")
        // PayPal's login page redirects to the app with the code it issued for that PayPal account.
        val code = backend.payPalAuthorizationCode("pp@example.com")
        // Calling shouldOverrideUrlLoading with the redirect URI, code and state plays PayPal's
        // redirect back to the app.
        page.webViewClient.shouldOverrideUrlLoading(page, "${GJPayPalConnectActivity.redirectURI}?code=$code&state=$state")
        shadowOf(profile).receiveResult(payPal.intent, shadowOf(payPal).resultCode, shadowOf(payPal).resultIntent)
        shows(profile, "${profile.getString(R.string.paypal_account)}: pp@example.com")

        choose(profile, R.string.bank_account)
        val bank = next(profile, GJBankPaymentDetailsActivity::class.java)
        bank.findViewById<android.view.View>(R.id.accountNumberEditText).requestFocus()
        bank.type(R.id.accountNumberEditText, "1234567")
        listOf(R.id.sortCodeEditText1, R.id.sortCodeEditText2, R.id.sortCodeEditText3).forEach { bank.type(it, "12") }
        bank.type(R.id.holderNameEditText, "Pat Lee")
        // Seven digits give the account number error, and saving with it leaves the screen open.
        // With eight digits, saving succeeds and the screen finishes.
        assertEquals(bank.getString(R.string.account_number_error), bank.findViewById<android.widget.EditText>(R.id.accountNumberEditText).error)
        shadowOf(bank).clickMenuItem(R.id.action_save)
        assertTrue(!bank.isFinishing)
        bank.type(R.id.accountNumberEditText, "12345678")
        shadowOf(bank).clickMenuItem(R.id.action_save)
        waitFor("the bank account") { bank.isFinishing }
        // The bank screen's result is handed over with no data. The profile then shows the account
        // number it saved.
        shadowOf(profile).receiveResult(bank.intent, shadowOf(bank).resultCode, null)
        shows(profile, "${profile.getString(R.string.bank_account)}: 12345678")

        // The reset entry asks for confirmation. After the positive button, the row falls back to
        // its empty prompt.
        choose(profile, R.string.reset_settings)
        press(waitForDialog(profile.getString(R.string.reset_payment_method)), BUTTON_POSITIVE)
        shows(profile, "Add a payment method")
    }
}

@RunWith(RobolectricTestRunner::class)
class ProfileHelpTest {
    /**
     * Taps [button], opens the documents screen it starts and waits for the web view to get data.
     * That data is Base64-encoded HTML, so it is decoded before the heading checks.
     */
    private fun document(profile: GJProfileActivity, button: Int): String {
        profile.click(button)
        val page = next(profile, GJDocumentsActivity::class.java).findViewById<WebView>(R.id.web_view)
        waitFor("the document") { shadowOf(page).lastLoadData != null }
        return String(Base64.decode(shadowOf(page).lastLoadData.data, Base64.DEFAULT))
    }

    @Test fun theProfileShowsTermsPrivacyAndTheFaqAndSendsTheContactForm() {
        val profile = profile(Screens.loggedIn("help@example.com"))
        assertTrue("<h1>Terms of service</h1>" in document(profile, R.id.terms_of_service))
        assertTrue("<h1>Privacy policy</h1>" in document(profile, R.id.privacy_policy))

        profile.click(R.id.faq)
        val faqs = next(profile, GJFAQListActivity::class.java)
        val list = faqs.findViewById<RecyclerView>(R.id.recycler_view)
        // The FAQ list loads asynchronously, so the test waits until both section titles and the
        // question appear.
        waitFor("the questions") { faqs.texts().containsAll(listOf("Cashback", "How do I claim my cashback?", "Receipts")) }
        (0 until list.childCount).map { list.getChildAt(it) }.first { "How do I claim my cashback?" in AppHost.texts(it) }.performClick()
        // The detail screen's last two texts are the question and its answer.
        assertEquals(listOf("How do I claim my cashback?", "Once a receipt is accepted its cashback adds up on the Receipts screen."),
            next(faqs, GJFAQDetailActivity::class.java).texts().takeLast(2))

        faqs.click(R.id.get_help_button)
        val contact = next(faqs, GJContactActivity::class.java)
        contact.type(R.id.editTextMessage, "Where is my cashback?")
        shadowOf(contact).clickMenuItem(R.id.action_send)
        // Without a subject, sending posts nothing. The main looper is idled so that any pending
        // work runs before the backend's contact posts are checked empty.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<Any>(), backend.posted("contact"))
        contact.type(R.id.editTextSubject, "Cashback")
        shadowOf(contact).clickMenuItem(R.id.action_send)
        waitFor("the message") { ShadowToast.getTextOfLatestToast() == contact.getString(R.string.sending_contact_form_success) }
        // The one posted form carries the subject, the message and the logged-in user's address.
        assertEquals(listOf("Cashback", "Where is my cashback?", "help@example.com"), backend.posted("contact").single().let { sent -> listOf("subject", "message", "email").map { sent[it] } })
    }
}

/**
 * Removes coupon interests one at a time and checks that the backend, the view model and the home
 * grid follow, and that the last removal is refused.
 */
@RunWith(RobolectricTestRunner::class)
class CouponPreferencesTest {
    @Test fun theUserKeepsAtLeastThreeInterestsAndHomeShowsTheirCouponsOnly() {
        val home = AppHost.launchHome()
        val grid = home.findViewById<GJCouponsGridLayout>(com.fenraria.greenjinncoupons.R.id.gj_layout_coupons_grid)
        // The names in the home grid. A null coupon list counts as empty.
        fun shown() = grid.coupons.orEmpty().map { it.name }.toSet()
        assertEquals(setOf("Semi-skimmed milk 2L", "Wholemeal loaf"), shown())
        val profile = profile(home)
        profile.click(R.id.view_coupon_preferences)
        val preferences = next(profile, GJCouponPreferencesActivity::class.java)
        val chips = preferences.findViewById<RecyclerView>(R.id.recycler_view)
        // A ViewModelProvider on the same activity returns the screen's own ViewModel, so the test
        // reads the selection the screen uses.
        val chosen = ViewModelProvider(preferences)[ViewModel::class.java].selectableCouponPreferences
        fun tap(name: String) {
            // The chips load asynchronously. The test waits until the five chips' texts are
            // present, then taps the button of the chip whose only text is [name].
            waitFor("the $name chip") { AppHost.texts(chips).size == 5 }
            (0 until chips.childCount).map { chips.getChildAt(it) }.first { AppHost.texts(it) == listOf(name) }.findViewById<android.view.View>(R.id.button_coupon_preference).performClick()
        }
        // The wait ends only when both the backend's tags for this session and the view model's
        // selected chips equal [names].
        fun saved(vararg names: String) = waitFor("the saved interests") {
            backend.tagsOf(GJEnvironment.sessionProvider.sessionId!!.value)?.toSet() == names.toSet() &&
                chosen.value.orEmpty().filter { it.isSelected }.map { it.name }.toSet() == names.toSet()
        }

        // The user starts with five interests. Removing Bakery and then Frozen leaves four and
        // then three.
        tap("Bakery")
        saved("Dairy", "Drinks", "Frozen", "Household")
        tap("Frozen")
        saved("Dairy", "Drinks", "Household")
        tap("Dairy")
        // With three interests left, tapping Dairy shows a toast with the screen's subtitle
        // string.
        assertEquals(preferences.getString(R.string.coupon_preferences_subtitle), ShadowToast.getTextOfLatestToast())
        // Home then shows only the coupon matching the remaining interests.
        waitFor("the home coupons of those interests") { shown() == setOf("Semi-skimmed milk 2L") }
    }
}
