package com.fenraria.profile_feature

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.view.View
import android.widget.EditText
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookActivity
import com.fenraria.common.GJEnvironment
import com.fenraria.common.models.GJUserCredentials
import com.fenraria.greenjinncoupons.AppHost
import com.fenraria.greenjinncoupons.AppHost.backend
import com.fenraria.greenjinncoupons.AppHost.waitFor
import com.fenraria.greenjinncoupons.activities.main.GJMainActivity
import com.fenraria.profile_feature.activities.GJLoginActivity
import com.fenraria.profile_feature.activities.email.GJEmailActivity
import com.fenraria.profile_feature.activities.profile.GJProfileActivity
import com.fenraria.profile_feature.activities.waitingForMagicLink.GJWaitingForMagicLinkActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The profile feature tests' steps: following screen changes, and a user who logs in. One app start per test class. */
object Screens {
    fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    fun Activity.shown(id: Int) = findViewById<View>(id).isShown
    fun Activity.texts(id: Int = android.R.id.content) = AppHost.texts(findViewById(id))

    /**
     * Waits until [from] starts an activity of class [to], and starts it with that intent. Screens [from] started before
     * it (a new user's registration, say, after a login) are passed over, as the user goes back to [from].
     */
    fun <T : Activity> next(from: Activity, to: Class<T>): T = Robolectric.buildActivity(to, AppHost.started(from, to)).setup().get()

    /** A part of the GET user reply for the app's session at the backend stand-in. */
    fun sessionStatus(key: String): Any? = backend.userOf(GJEnvironment.sessionProvider.sessionId!!.value)!![key]
    val sessionUser get() = (sessionStatus("user") as List<*>).single() as Map<*, *>
    fun credentials() = GJUserCredentials.current?.let { it.type to it.userId }

    fun home(): GJMainActivity = AppHost.launch().get().also {
        waitFor("a restricted user") { GJUserCredentials.current?.type == GJUserCredentials.Type.Restricted }
    }

    /** The app starts as a restricted user, who taps Cashback, chooses e-mail and types [address]. */
    fun emailScreen(address: String): GJEmailActivity {
        val main = home()
        main.click(com.fenraria.greenjinncoupons.R.id.menu_item_cashback)
        val login = next(main, GJLoginActivity::class.java)
        login.click(R.id.button_login)
        return next(login, GJEmailActivity::class.java).apply { type(R.id.text_input_edit_text, address) }
    }

    /** As [emailScreen], then the user asks for the link. */
    fun waitingScreenFor(address: String) =
        next(emailScreen(address).apply { click(R.id.image_view) }, GJWaitingForMagicLinkActivity::class.java)

    /** The app is opened with [link], as from a mail. */
    fun open(link: String): GJMainActivity =
        Robolectric.buildActivity(GJMainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()

    /** As [waitingScreenFor], then the link in the mail opens the app; returns that home screen. */
    fun loggedIn(address: String): GJMainActivity {
        waitingScreenFor(address)
        return open(backend.magicLink(address)!!).also { waitFor("the e-mail session") { GJUserCredentials.current?.userId == address } }
    }

    fun profile(home: GJMainActivity): GJProfileActivity {
        home.click(com.fenraria.greenjinncoupons.R.id.imageView3)
        return next(home, GJProfileActivity::class.java)
    }

    /** Facebook's sign-in isn't here: the activity its SDK started from [from] hands back a login [userId] allowed. */
    fun facebookAllows(from: Activity, userId: String) {
        val facebook = generateSequence { shadowOf(from).nextStartedActivityForResult }.first { it.intent.component?.className == FacebookActivity::class.java.name }
        val request = facebook.intent.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<Parcelable>("request")!!
        val token = AccessToken("token-$userId", "fb-app", userId, listOf("public_profile", "email"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null)
        val result = Class.forName("com.facebook.login.LoginClient\$Result").getDeclaredMethod("createTokenResult", request.javaClass, AccessToken::class.java)
            .apply { isAccessible = true }.invoke(null, request, token) as Parcelable
        shadowOf(from).receiveResult(facebook.intent, Activity.RESULT_OK, Intent().putExtra("com.facebook.LoginFragment:Result", result))
    }
}
