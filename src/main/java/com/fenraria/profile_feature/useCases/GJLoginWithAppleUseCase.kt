/*
 * Runs sign-in with Apple from a GJBaseActivity and turns the result into a GJ session.
 * executeAsync shows a SignInWithAppleService dialog on the activity's fragment manager. Its
 * callback checks the result, builds a GJAppleConnectRequest and, in the activity's mainScope,
 * calls appleConnect while the progress indicator is shown. Two status codes lead to explanatory
 * dialogs; otherwise a response with a session id is saved to the session provider, the user info
 * data source and GJUserCredentials, and a first login goes on to registration. The outcome
 * reaches the caller only through onDone.
 */
package com.fenraria.profile_feature.useCases

import android.util.Log
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import com.fenraria.common.GJEnvironment
import com.fenraria.common.GJUniqueIdProvider
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.activities.startOn
import com.fenraria.common.activities.startWithFinishOnSuccessRequestCode
import com.fenraria.common.models.GJCountryCode
import com.fenraria.common.models.GJMutableRegisterValues
import com.fenraria.common.models.GJUserCredentials
import com.fenraria.common.models.common.Email
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.couponPreferences.useCases.GJSelectAllCouponPreferencesUseCase
import com.fenraria.common.network.responses.GJAppleConnectRequest
import com.fenraria.common.useCase.GJUseCase
import com.fenraria.common.utils.combine
import com.fenraria.common.utils.replaceSecondWith
import com.fenraria.common.utils.toWithAsSecond
import com.fenraria.profile_feature.R
import com.fenraria.profile_feature.activities.email.GJEmailActivity
import com.fenraria.profile_feature.activities.register.IntentBuilder
import com.fenraria.profile_feature.loginWithAppleUtils.SignInWithAppleConfiguration
import com.fenraria.profile_feature.loginWithAppleUtils.SignInWithAppleResult
import com.fenraria.profile_feature.loginWithAppleUtils.SignInWithAppleService
import kotlinx.coroutines.launch

/**
 * These helpers prefix each log line with the class name and differ only in log level.
 */
private fun GJLoginWithAppleUseCase.log(string: String) {
    Log.d(GJLoginWithAppleUseCase::class.simpleName, msg(string))
}

private fun GJLoginWithAppleUseCase.error(string: String) {
    Log.e(GJLoginWithAppleUseCase::class.simpleName, msg(string))
}

private fun GJLoginWithAppleUseCase.success(string: String) {
    Log.i(GJLoginWithAppleUseCase::class.simpleName, msg(string))
}

private fun GJLoginWithAppleUseCase.msg(string: String) =
    "${GJLoginWithAppleUseCase::class.simpleName}> $string"

class GJLoginWithAppleUseCase: GJUseCase() {
    /**
     * Returns as soon as the sign-in UI is shown, and the result arrives later through onDone from
     * the callback. On one path, the OK button of the 412 dialog, onDone is never invoked.
     */
    override fun executeAsync(
        context: Context?,
        onDone: ((Boolean) -> Unit)?
    ) {

        // Without a GJBaseActivity there is no fragment manager, coroutine scope or progress
        // indicator, so onDone(false) is reported at once.
        if (context !is GJBaseActivity) {
            error("A Context object which is an GJBaseActivity is required. END.")
            onDone?.invoke(false)
            return
        }
        log("Going to show UI/UX...")
        (context.supportFragmentManager.let {
            // The configuration uses Scope ALL and ResponseType ALL. Its callback is where the
            // whole connect flow runs.
            SignInWithAppleService(
                it, SignInWithAppleConfiguration.Builder()
                    .clientId("YOUR_APPLE_SERVICE_ID")
                    .redirectUri("https://www.app.example/about/")
                    .responseType(SignInWithAppleConfiguration.ResponseType.ALL)
                    .toWithAsSecond { setOf("email", "name") }
                    .replaceSecondWith { pair -> pair.second.joinToString(" ") }
                    .combine { pair -> pair.first.scope(SignInWithAppleConfiguration.Scope.ALL) }
                    .callback { appleResult ->

                        if (appleResult !is SignInWithAppleResult.Login) {
                            // Any result that is not a Login ends the flow with onDone(false).
                            error("User didn't complete the login. END.")
                            onDone?.invoke(false)
                            return@callback
                        }

                        // A Login without an authorization code cannot be exchanged, since that
                        // code is sent as the request token.
                        if (appleResult.authorizationCode.isEmpty()) {
                            error("User didn't complete the login but the authorizationCode is empty. END.")
                            onDone?.invoke(false)
                            return@callback
                        }

                        log("User completed the login successfully. Going to call GJ APIs...")

                        // Name and email come only from a Registration result. For any other Login
                        // they are null, so Email.from receives null. uniqueId and countryCode are
                        // derived from the activity context.
                        val request = GJAppleConnectRequest(
                            token = appleResult.authorizationCode,
                            uniqueId = GJUniqueIdProvider.value(context).toString(),
                            firstName = (appleResult as? SignInWithAppleResult.Registration)?.firstName,
                            lastName = (appleResult as? SignInWithAppleResult.Registration)?.lastName,
                            email = Email.from((appleResult as? SignInWithAppleResult.Registration)?.email),
                            countryCode = GJCountryCode.calculatedCurrentCountryCodeFrom(context)
                        )

                        // isValid belongs to the request type, and an invalid request is never
                        // sent.
                        if (!request.isValid()) {
                            error("The GJAppleConnectRequest object is not valid. END.")
                            onDone?.invoke(false)
                            return@callback
                        }

                        // The network call runs in the activity's mainScope so that the progress
                        // indicator and dialogs can be touched directly. The callback itself
                        // returns right after launching.
                        context.mainScope.launch {
                            context.showProgressIndicator()

                            // A thrown exception becomes a null response. That response fails both
                            // status checks and then the session check below, ending with
                            // onDone(false).
                            val response = GJEnvironment.sessionService.run {
                                runCatching {
                                    appleConnect(request)
                                }.getOrNull()
                            }

                            // The status code checks come before the body check because these
                            // error responses carry no session. On 412 the user can press cancel,
                            // which reports false, or OK, which opens GJEmailActivity without
                            // calling onDone here.
                            if (response?.code() == emailAlreadyUsedByAnotherAccountErrorCode) {
                                context.hideProgressIndicator()
                                error("Our API returned that the user already exist as common user. END.")
                                AlertDialog.Builder(context)
                                    .setTitle(R.string.email_already_used_another_account_during_login_with_apple_error_title)
                                    .setMessage(R.string.email_already_used_another_account_during_login_with_apple_error_message)
                                    .setNeutralButton(R.string.cancel) { _, _ ->
                                        onDone?.invoke(false)
                                    }
                                    .setPositiveButton(R.string.ok) { _, _ ->
                                        Intent(context, GJEmailActivity::class.java)
                                            .startWithFinishOnSuccessRequestCode(context)
                                    }
                                    .show()
                                return@launch
                            } else if (response?.code() == emailNotProvidedByAppleAtFirstLoginErrorCode) {
                                // On 422 the only button reports onDone(false).
                                context.hideProgressIndicator()
                                error("Our API returned that the user already exist as common user. END.")
                                AlertDialog.Builder(context)
                                    .setTitle(R.string.email_already_used_by_another_account_error_title)
                                    .setMessage(R.string.email_already_used_by_another_account_error_message)
                                    .setPositiveButton(R.string.ok) { _, _ ->
                                        onDone?.invoke(false)
                                    }
                                    .show()
                                return@launch
                            }

                            // Only a session id is required here; the refresh token and user info
                            // may still be null when they are stored below.
                            if (response?.body()?.session?.id == null) {
                                context.hideProgressIndicator()
                                error("Our API didn't provide a valid GJSessionResponse object. END.")
                                onDone?.invoke(false)
                                return@launch
                            }

                            log("Got a valid GJSessionResponse object. Going to save all the data from it.")

                            // The session id and refresh token go to the session provider first.
                            // Then come the user info data source and the current credentials,
                            // which record the returned email as username and Apple as the type.
                            response.run {
                                GJEnvironment.sessionProvider.sessionId = body()?.session?.id
                                GJEnvironment.sessionProvider.refreshToken = body()?.session?.refreshToken
                                GJEnvironment.userInfoDataSource.handle(body())
                                GJUserCredentials.current = (
                                    GJUserCredentials(
                                        GJMap.withKeyValue("username", body()?.userInfo?.email).add("type", GJUserCredentials.Type.Apple.name)
                                    )
                                )
                                
                                // A missing flag counts as not a first login.
                                val isFirstLogin = body()?.session?.isFirstLogin == true

                                // Only first-time users are sent to complete the registration
                                if (isFirstLogin) {
                                    // For a first login, all coupon preferences are selected. A
                                    // registration intent prefilled with the returned first and
                                    // last name is then started, skipping the name, email and
                                    // password steps. If build returns null, nothing is started.
                                    GJSelectAllCouponPreferencesUseCase().execute(context)

                                    GJMutableRegisterValues.Builder()
                                        .withFirstName(body()?.userInfo?.firstName)
                                        .withLastName(body()?.userInfo?.lastName)
                                        .build()
                                        .toWithAsSecond { IntentBuilder() }
                                        .combine { pair -> pair.second.with(pair.first) }
                                        .skippingNameEmailAndPassword()
                                        .with(context).build()?.startOn(context as Activity)
                                }
                            }

                            (context as? GJBaseActivity)?.hideProgressIndicator()
                            // Every path that reaches this point reports success, whether or not a
                            // registration screen was started.
                            success("END.")
                            onDone?.invoke(true)
                        }
                    }.build()
            )
        }).show()
        // executeAsync returns here while the sign-in dialog is still on screen.
        log("Waiting for UX flow and callback call....")
    }

    companion object {
        /**
         * HTTP status codes compared against response.code() in the connect flow.
         */
        const val emailAlreadyUsedByAnotherAccountErrorCode = 412
        const val emailNotProvidedByAppleAtFirstLoginErrorCode = 422
    }
}
