/*
 * Logs the user in with a Facebook access token. On the main thread it needs a GJBaseActivity,
 * shows that activity's progress indicator, and sends the token with the current country code to
 * the session service. A response with a session id stores the session id, refresh token, user
 * info and Facebook credentials in shared environment state. It then marks the use case
 * successful, selects all coupon preferences on a first login, and tracks the login. Any other
 * outcome, including a request that throws, hides the indicator and calls onLoginError.
 */
package com.fenraria.profile_feature.useCases

import android.content.Context
import android.util.Log

import com.facebook.AccessToken
import com.fenraria.common.GJEnvironment
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.models.GJCountryCode
import com.fenraria.common.models.GJUserCredentials
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.couponPreferences.useCases.GJSelectAllCouponPreferencesUseCase
import com.fenraria.common.network.requests.GJFacebookRequest
import com.fenraria.common.tracking.GJEventsManager
import com.fenraria.common.useCase.GJSuspendableUseCase
import com.fenraria.greenjinncoupons.core.tracking.GJFacebookEventsTracker

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GJLoginWithFacebookUseCase(private val accessToken: AccessToken,
                                 private val onLoginError: (() -> Unit)?) : GJSuspendableUseCase() {

    /**
     * Set to true only in the success branch, and exposed through isSuccessful.
     */
    private var mIsSuccessful = false

    override val isSuccessful get() = mIsSuccessful

    override suspend fun execute(context: Context?) {

        withContext(Dispatchers.Main) {
            if (context == null) {
                Log.d("GJLoginWithFacebookUseCase", "This UseCase requires a ${Context::class.java} object which is not null")
                return@withContext
            }
            // A non-null context that is not a GJBaseActivity returns silently: nothing is logged,
            // onLoginError is not called and isSuccessful stays false.
            if (context !is GJBaseActivity) return@withContext

            context.showProgressIndicator()

            val sessionService = GJEnvironment.sessionService
            // A failed request is treated like an unsuccessful response
            val response = runCatching {
                sessionService.fbConnect(GJFacebookRequest(accessToken.token,
                        GJCountryCode.calculatedCurrentCountryCodeFrom(context)))
            }.getOrNull()

            // This is null if the request threw, the body is missing, or the body has no session.
            val sessionId = response?.body()?.session?.id

            // For example, a successful response whose session has a null id still takes the error
            // branch.
            if (response?.isSuccessful == true && response.body() != null && sessionId != null) {
                GJEnvironment.sessionProvider.sessionId = response.body()?.session?.id
                GJEnvironment.sessionProvider.refreshToken = response.body()?.session?.refreshToken
                GJEnvironment.userInfoDataSource.handle(response.body())
                GJUserCredentials.current = (GJUserCredentials(GJMap.withKeyValue("username", accessToken.userId).add("type", GJUserCredentials.Type.Facebook.name)))

                // A missing isFirstLogin flag counts as a returning user, so no preferences are
                // selected and no registration is tracked.
                val isFirstLogin = response.body()?.session?.isFirstLogin ?: false
                mIsSuccessful = true
                if (isFirstLogin) {
                    GJSelectAllCouponPreferencesUseCase().execute(context)
                }
                trackFacebookLogin(isFirstLogin)
            } else {
                context.hideProgressIndicator()
                onLoginError?.invoke()
            }
        }
    }

    private fun trackFacebookLogin(isFirstLogin: Boolean) {

        // A first login sends the registration event with the "fb_registration_method" parameter.
        // Any other login sends "Login" with "Method". In both cases the value is "Facebook".
        val event = if (isFirstLogin) "fb_mobile_complete_registration" else "Login"
        val param = if (isFirstLogin) "fb_registration_method" else "Method"
        GJFacebookEventsTracker.trackEvent(event, param, "Facebook")

        // The general events manager gets a "Registration" event only on first logins.
        if (isFirstLogin) {
            GJEventsManager.track("Registration", GJMap.withKeyValue("Method", "Facebook"))
        }
    }
}
