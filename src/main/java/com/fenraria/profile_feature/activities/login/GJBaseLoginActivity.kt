/*
 * Login screen offering email, Facebook and Apple sign-in, plus terms and privacy buttons that do
 * nothing unless a subclass overrides their handlers. onCreate binds the buttons, points the
 * Facebook interactor's listener at onAccessToken, and then sets the click listeners. Every
 * activity result goes to the interactor first. Only results it does not consume can close the
 * screen through finishOnSuccessRequestCode. A successful Facebook or email login ends the
 * activity with RESULT_OK for its caller.
 */
package com.fenraria.profile_feature.activities.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.facebook.AccessToken
import com.fenraria.common.GJEnvironment
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.activities.startWithFinishOnSuccessRequestCode
import com.fenraria.common.models.GJUserCredentials
import com.fenraria.profile_feature.R
import com.fenraria.profile_feature.activities.email.GJEmailActivity
import com.fenraria.profile_feature.useCases.GJLoginWithAppleUseCase
import com.fenraria.profile_feature.useCases.GJLoginWithFacebookUseCase
import kotlinx.coroutines.launch

open class GJBaseLoginActivity : GJBaseActivity() {

    private lateinit var signInViaEmailButton: Button
    private lateinit var termsServiceButton: Button
    private lateinit var privacyPolicyButton: Button
    private lateinit var loginWithFacebookButton: Button
    private lateinit var loginWithAppleButton: Button

    private val facebookInteractor = GJFacebookInteractor()

    override val layoutId: Int? get() {
        return R.layout.activity_login
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        collectUIObjects()
        setSupportActionBar(findViewById(R.id.toolbar))

        // The listener is assigned before any button can be clicked, so every Facebook outcome the
        // interactor reports later reaches onAccessToken.
        facebookInteractor.onLoggedInWithFacebook =
                { t, e -> onAccessToken(t, e) }

        setupButtons()

        // The screen starts without a spinner. The Facebook click shows it, and onAccessToken
        // hides it again only on a null token; on success the screen simply finishes.
        hideProgressIndicator()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {

        // Back is swallowed until the user has valid credentials
        if ((keyCode == KeyEvent.KEYCODE_BACK)
            && GJUserCredentials.current?.isValid != true
        ) {
            // Returning true marks the key as handled, so the activity stays open. A null current
            // credential counts as not valid, just like an invalid one.
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    override fun onActivityResult(requestCode: Int, responseCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, responseCode, intent)

        // The interactor claims a result only when the intent is non-null and the Facebook
        // callback manager accepts it. A claimed result gets no further handling here.
        if (facebookInteractor.onActivityResult(
                requestCode,
                responseCode,
                intent
            )
        ) {
            return
        }

        // Only RESULT_OK for this request code closes the screen, and it passes RESULT_OK on to
        // the caller. Cancels and other codes leave the login screen open.
        if (requestCode == finishOnSuccessRequestCode) {
            if (responseCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    private fun collectUIObjects() {
        signInViaEmailButton = findViewById(R.id.button_login)
        termsServiceButton = findViewById(R.id.termsServiceButton)
        privacyPolicyButton = findViewById(R.id.privacyPolicyButton)
        loginWithFacebookButton = findViewById(R.id.button_facebook)
        loginWithAppleButton = findViewById(R.id.button_sign_in_with_apple)
    }

    private fun setupButtons() {
        signInViaEmailButton.setOnClickListener {
            showLoginWithEmailActivity(GJEmailActivity.Companion.GJEmailLoginOrigin.Email)
        }

        termsServiceButton.setOnClickListener {
            showTermsOnDocumentActivity()
        }

        privacyPolicyButton.setOnClickListener {
            showPrivacyPolicyOnDocumentActivity()
        }

        loginWithFacebookButton.setOnClickListener {
            // A null config value and a false flag both skip the SDK and open the email screen
            // tagged with the Facebook origin.
            if (GJEnvironment.userInfoDataSource.userConfigLiveData.value?.loginWithFacebook == true) {
                showProgressIndicator()
                facebookInteractor.doLogin(this)
            } else {
                showLoginWithEmailActivity(GJEmailActivity.Companion.GJEmailLoginOrigin.Facebook)
            }
        }

        loginWithAppleButton.setOnClickListener {
            // A false result leaves the screen open. A true result finishes it without calling
            // setResult, whereas the Facebook and email paths set RESULT_OK first.
            GJLoginWithAppleUseCase().executeAsync(this) {
                if (!it) {
                    return@executeAsync
                }

                finish()
            }
        }
    }

    fun showLoginError() {
        // shows pop-up with info about error

        AlertDialog.Builder(this)
            .setTitle("Connection error")
            .setMessage("Can not connect to the server")
            .setNeutralButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
            .create()
            .show()
    }

    private fun showLoginWithEmailActivity(origin: GJEmailActivity.Companion.GJEmailLoginOrigin) {
        // The origin's rawValue travels to GJEmailActivity as the kGJEmailActivityKey extra.
        val intent = Intent(this, GJEmailActivity::class.java)
            .putExtra("kGJEmailActivityKey", origin.rawValue)

        intent.startWithFinishOnSuccessRequestCode(this)
    }

    /**
     * Empty here, so the terms button has no effect unless a subclass overrides this.
     */
    open fun showTermsOnDocumentActivity() {

    }

    open fun showPrivacyPolicyOnDocumentActivity() {

    }

    /**
     * The interactor passes a null token for both cancel and error, so either case hides the
     * spinner and shows the same connection dialog.
     */
    private fun onAccessToken(accessToken: AccessToken?, error: Exception?) = mainScope.launch {

        if (accessToken == null) {
            hideProgressIndicator()
            showLoginError()
            return@launch
        }

        val loginWithFacebookUseCase = GJLoginWithFacebookUseCase(accessToken) {
            showLoginError()
        }
        loginWithFacebookUseCase.execute(this@GJBaseLoginActivity)

        // isSuccessful is read after execute returns. On failure the screen stays open, and the
        // only error shown is whatever the lambda passed to the use case displays.
        if (loginWithFacebookUseCase.isSuccessful.not()) {
            return@launch
        }

        setResult(RESULT_OK)
        finish()
    }
}
