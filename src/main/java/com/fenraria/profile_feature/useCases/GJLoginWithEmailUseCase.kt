/*
 * Logs a user in with email and password and reports any failure through the showMessage callback.
 * execute runs on the main dispatcher and needs a GJBaseActivity context. It shows a progress
 * indicator around the login call, then checks the result in order: no response, a mapped status
 * code, any other unsuccessful response, and a body with a valid message container. Only when all
 * checks pass does it mark success, run the logout and shop-clear use cases, store the session,
 * and save the credentials.
 */
package com.fenraria.profile_feature.useCases

import android.content.Context
import android.util.Log

import androidx.annotation.StringRes

import com.fenraria.common.GJEnvironment
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.models.GJUserCredentials
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.shops.GJShop
import com.fenraria.common.network.requests.GJLoginRequest
import com.fenraria.common.network.responses.GJErrorResponse
import com.fenraria.common.network.responses.GJSessionResponse
import com.fenraria.common.tracking.GJEventsManager
import com.fenraria.common.useCase.GJSuspendableUseCase
import com.fenraria.common.utils.GJSharedSettings
import com.fenraria.common.utils.pmap
import com.fenraria.greenjinncoupons.core.tracking.GJFacebookEventsTracker
import com.fenraria.profile_feature.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import retrofit2.Response

class GJLoginWithEmailUseCase(
    private val email: String,
    private val password: String,
    private val showMessage: (String) -> Unit
) : GJSuspendableUseCase() {

    /**
     * Stays false on every early return and is set true only after all error checks pass.
     */
    private var mIsSuccessful = false
    override val isSuccessful: Boolean get() = mIsSuccessful

    /**
     * Status codes with their own message, matched against response.code() in execute.
     */
    enum class LoginError(val rawValue: Int) {
        Unauthorized(401),
        TooManyRequests(429)

        ;

        /**
         * Declared nullable even though every current case returns a string, so the caller still
         * falls back to S3A_message.
         */
        val errorMessage: Int?
            @StringRes get() = when (this) {
                Unauthorized -> R.string.login_error_401
                TooManyRequests -> R.string.login_error_429
            }
    }

    override suspend fun execute(context: Context?) {
        withContext(Dispatchers.Main) {
            // A null or non-activity context only logs and returns, leaving isSuccessful false.
            val mActivity = context as? GJBaseActivity
            if(mActivity == null) {
                Log.e("GJLoginWithEmailUseCase", "GJLoginWithEmailUseCase requires a valid Context. END")
                return@withContext
            }

            mActivity.showProgressIndicator()

            // Any throwable from the call becomes null and is shown as the generic sending error.
            val response: Response<GJSessionResponse>? = try {
                GJEnvironment.sessionService.login(GJLoginRequest().apply {
                    this.email = this@GJLoginWithEmailUseCase.email
                    this.password = this@GJLoginWithEmailUseCase.password
                })
            } catch (e: Throwable) {
                null
            }

            mActivity.hideProgressIndicator()

            if (response == null) {
                showMessage(mActivity.getString(R.string.sending_contact_form_error))
                return@withContext
            }

            // For example, a 429 response matches TooManyRequests and shows login_error_429 before
            // the generic error branch runs.
            val loginError = LoginError.values().find { it.rawValue == response.code() }
            if (loginError != null) {
                val message = mActivity.getString(loginError.errorMessage ?: R.string.S3A_message)
                showMessage(message)
                return@withContext
            }

            val genericError = GJErrorResponse(response).takeUnless { response.isSuccessful }
            if (genericError != null) {
                // The error message is preferred, then the message container's, then S3A_message,
                // and empty strings are skipped.
                val message = genericError.meta.error?.message?.takeIf { it.isNotEmpty() }
                    ?: genericError.meta.messageContainer?.message?.takeIf { it.isNotEmpty() }
                        ?: mActivity.getString(R.string.S3A_message)
                showMessage(message)
                return@withContext
            }

            val result = response.body()
            // A successful response whose container is valid is still treated as a failure, and
            // its message is shown.
            if(result?.meta?.messageContainer?.isValid == true ) {
                showMessage(result.meta?.messageContainer?.message ?: "")
                return@withContext
            }

            mIsSuccessful = true

            // Clear the previous user's state before storing the new session
            setOf(
                GJSharedSettings.suspendableLogoutUseCase,
                GJShop.Companion.InstantiatedUseCases.clearUseCase
            ).pmap { it.execute(context) }
            GJEnvironment.sessionProvider.sessionId = result?.session?.id
            GJEnvironment.sessionProvider.refreshToken = result?.session?.refreshToken
            GJEnvironment.userInfoDataSource.handle(result)

            GJFacebookEventsTracker.trackEvent("Login", "Method", "Email")

            GJUserCredentials.current = (
                GJUserCredentials(GJMap.withKeyValue("username", email)
                .add("password", password)
                .add("type", GJUserCredentials.Type.Email.name)
            )
            )

            // A null result or session counts as not a first login, so the Login event is tracked.
            if(result?.session?.isFirstLogin != true)
                GJEventsManager.track("Login", GJMap.withKeyValue("Method", "Email"))
        }
    }

}
