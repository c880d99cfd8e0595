/*
 * Wraps the Facebook SDK login for one activity. doLogin first runs a logout use case, then
 * registers facebookCallback on this instance's own CallbackManager and starts a read-permission
 * login. The SDK's answer comes back only when the activity forwards its result to
 * onActivityResult. facebookCallback then maps success, cancel and error onto the single
 * onLoggedInWithFacebook listener.
 */
package com.fenraria.profile_feature.activities.login

import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.fenraria.common.useCase.GJLogOutFromFacebookUseCase

class GJFacebookInteractor {
    companion object {
        private val permissions = setOf("public_profile", "email", "user_birthday", "user_gender")
    }

    /**
     * The listener receives (token, null) on success, (null, null) on cancel and (null, error) on
     * error. While it is unset, every outcome is dropped.
     */
    var onLoggedInWithFacebook: ((accessToken: AccessToken?, Exception?) -> Unit)? = null

    private val callbackManager = CallbackManager.Factory.create()

    private val facebookCallback = object : FacebookCallback<LoginResult> {

        override fun onSuccess(loginResult: LoginResult) {
            onLoggedInWithFacebook?.invoke(loginResult.accessToken, null)
        }

        override fun onCancel() {
            onLoggedInWithFacebook?.invoke(null, null)
        }

        override fun onError(error: FacebookException) {
            onLoggedInWithFacebook?.invoke(null, error)
        }
    }

    fun doLogin(activity: Activity) {
        // When the logout use case calls back, any access token still current is reported to the
        // listener. The listener can therefore fire from here as well as from the login result.
        GJLogOutFromFacebookUseCase().executeAsync(activity.baseContext) {
            AccessToken.getCurrentAccessToken()?.let { onLoggedInWithFacebook?.invoke(it, null) }
        }

        // callbackManager belongs to this instance, so only this instance's onActivityResult can
        // route the login result to facebookCallback.
        LoginManager.getInstance().registerCallback(callbackManager, facebookCallback)
        LoginManager.getInstance().logInWithReadPermissions(activity, permissions)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // A null intent returns false without consulting the SDK, and the activity then goes on
        // with its own result handling.
        return if (data == null) false else callbackManager.onActivityResult(
            requestCode,
            resultCode,
            data
        )
    }
}
