/*
 * Requests a magic-link login email for one address and sends the user to the next screen. execute
 * runs on the main dispatcher, checks the context and the email, and shows a progress indicator
 * while the session service call runs. A 405 response opens the captcha web view. A successful
 * response opens the waiting screen and marks the run successful. The hosting activity must
 * forward the captcha screen's result to onActivityResult, which retries with a fresh instance.
 */
package com.fenraria.profile_feature.useCases.magicLink

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.fenraria.common.GJEnvironment
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.activities.startOn
import com.fenraria.common.activities.startWithFinishOnSuccessRequestCode
import com.fenraria.common.models.GJCountryCode
import com.fenraria.common.network.extensions.safeIsSuccessful
import com.fenraria.common.network.requests.GJRequestMagicLinkRequest
import com.fenraria.common.useCase.GJSuspendableUseCase
import com.fenraria.common.utils.isEmail
import com.fenraria.profile_feature.activities.captchaWebView.GJLoginWebViewActivity
import com.fenraria.profile_feature.activities.waitingForMagicLink.GJWaitingForMagicLinkActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineDispatcher
import java.util.Random

class GJMagicLinkRequestUseCase(private val email: String) : GJSuspendableUseCase() {
    companion object {
        /**
         * Chosen once per process from 0 to 9998 and shared by every instance, so any instance's
         * onActivityResult recognises the captcha screen's result.
         */
        val captchaRequestCode = Random().nextInt(9999)
    }

    /**
     * Set only at the end of a run that passed every check; every early return leaves it false.
     */
    private var mIsSuccessful = false;

    override val isSuccessful get() = mIsSuccessful

    /**
     * Main, since execute shows and hides the progress indicator and starts activities.
     */
    override val preferredDispatcher: CoroutineDispatcher
        get() = Dispatchers.Main


    override suspend fun execute(context: Context?) = withContext(preferredDispatcher) {
        // Each failure path logs through error and returns normally without throwing, and
        // isSuccessful stays false.
        val baseActivity = context as? GJBaseActivity
            ?: return@withContext error("A Context object which is an GJBaseActivity is required. END")

        if (!email.isEmail()) return@withContext error("The given String is NOT a valid email")

        // Every return after this point hides the indicator again.
        baseActivity.showProgressIndicator()

        // A failed request is treated like an unsuccessful response
        val result = GJEnvironment.sessionService.runCatching {
            requestMagicLink(
                GJRequestMagicLinkRequest(
                    email,
                    GJCountryCode.calculatedCurrentCountryCodeFrom(context)
                )
            )
        }.getOrNull()

        if (!result.safeIsSuccessful) {
            baseActivity.hideProgressIndicator()

            // Only a 405 response opens the captcha web view, started with captchaRequestCode so
            // its result comes back through onActivityResult.
            if (result?.code() == 405) {
                // onDone becomes the callback that onActivityResult hands to the retried instance.
                onDone = {
                }

                Intent(context, GJLoginWebViewActivity::class.java).startOn(context as Activity, captchaRequestCode)
            }

            return@withContext error("Got error from API (${result?.code()})")
        }

        if (result.safeIsSuccessful.not()) {
            baseActivity.hideProgressIndicator()
            return@withContext error("Got error from API")
        }


        // When the caller is already the waiting screen, no new screen is opened; otherwise the
        // waiting screen receives the email as the "email" extra.
        if (context !is GJWaitingForMagicLinkActivity)
            Intent(baseActivity, GJWaitingForMagicLinkActivity::class.java).putExtra(
                "email",
                email
            ).startWithFinishOnSuccessRequestCode(baseActivity)

        baseActivity.hideProgressIndicator()
        mIsSuccessful = true
    }

    /**
     * Completion callback passed to the retried use case; null until a 405 response sets it.
     */
    private var onDone: ((success: Boolean) -> Unit)? = null

    fun onActivityResult(
        activity: GJBaseActivity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ): Boolean {
        // Returns false for other request codes so the caller can handle them; true means the
        // result was consumed, even when the captcha was not completed.
        if (requestCode != captchaRequestCode) return false

        // Repeats the request with the same email in a new instance, only when the captcha
        // screen returned RESULT_OK.
        if (resultCode != Activity.RESULT_OK) return true

        // The retry uses the same email on the given activity and reuses onDone as its callback.
        GJMagicLinkRequestUseCase(
            email
        ).executeAsync(activity, onDone)

        return true
    }
}
