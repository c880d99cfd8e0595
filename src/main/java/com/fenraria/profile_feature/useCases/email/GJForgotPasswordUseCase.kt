/*
 * Sends a password reset request for a given email address and reports the outcome in dialogs. The
 * public execute switches to the main thread and stops early unless the context is a
 * GJBaseActivity and the email passes isEmail. It can also first ask the user to confirm. The
 * private execute shows a progress indicator around userService.reset, then shows either a success
 * alert or the best available error text. Only a successful request sets mIsSuccessful, which
 * isSuccessful reports.
 */
package com.fenraria.profile_feature.useCases.email

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.fenraria.common.GJEnvironment
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.components.suspendableShow
import com.fenraria.common.network.requests.GJEmailRequest
import com.fenraria.common.network.responses.GJErrorResponse
import com.fenraria.common.useCase.GJSuspendableUseCase
import com.fenraria.common.utils.getSimpleNameObjectString
import com.fenraria.common.utils.isEmail
import com.fenraria.profile_feature.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GJForgotPasswordUseCase(private val emailString : String?,
                              private val isSkippingQuestion : Boolean = true) : GJSuspendableUseCase() {
    /**
     * Starts false and is only ever set after a successful reset, so a used instance never goes
     * back to false.
     */
    private var mIsSuccessful = false
    override val isSuccessful: Boolean get() {
        return mIsSuccessful
    }

    override suspend fun execute(context: Context?) {
        withContext(Dispatchers.Main) {
            // A non-activity context is logged and ends the call without a request, leaving
            // isSuccessful false.
            if (context !is GJBaseActivity) {
                log("A ${Context::class.java.getSimpleNameObjectString()} which has to be an GJBaseActivity is required. END")
                return@withContext
            }
            val email = emailString
            // A null or invalid email returns silently, with no dialog and no request.
            if (email == null || !email.isEmail()) {
                return@withContext
            }
            // With the default true the question is skipped. Otherwise the coroutine suspends
            // until a button is chosen, and any choice but the positive one ends the call.
            if (!isSkippingQuestion) {
                val builder = AlertDialog.Builder(context)
                    .setMessage(R.string.reset_email_password)
                val button1 = context.getString(R.string.button_yes)
                val button2 = context.getString(R.string.cancel)
                val choice = builder.suspendableShow(button1, button2)
                if (choice != DialogInterface.BUTTON_POSITIVE) {
                    return@withContext
                }
            }
            execute(context, email)
        }
    }

    private suspend fun execute(context: GJBaseActivity, email: String) {
        context.showProgressIndicator()
        // Any thrown error becomes a null response, which the next lines treat as a failure. The
        // progress indicator is hidden in both cases.
        val response = try {
            GJEnvironment.userService.reset(GJEmailRequest(email))
        } catch (ex : Throwable) { null }
        context.hideProgressIndicator()
        val isSuccessful = (response?.isSuccessful == true)
        if (!isSuccessful) {
            // Built even when the response is null, because the failure branch also covers thrown
            // errors.
            val res = GJErrorResponse(response)
            val alert = AlertDialog.Builder(context)
            // Fallback order: error message, then messageContainer message, then the generic
            // S3A_message string. For example, an empty error message with a container message "X"
            // shows "X".
            var message = res.meta.error?.message ?: ""
            if (message.isEmpty()) {
                message = res.meta.messageContainer?.message ?: ""
                if (message.isEmpty())
                    message = context.getString(R.string.S3A_message)
            }
            alert.setMessage(message)
                .setNeutralButton(R.string.ok) {_, _ ->}
                .show()
            return
        }
        AlertDialog.Builder(context)
            .setMessage(context.getString(R.string.forgot_password_success))
            .setNeutralButton(R.string.ok) {_, _ ->}
            .show()
        // Set only after the success alert is shown, so a failed request returns earlier and
        // leaves it unchanged.
        mIsSuccessful = isSuccessful
    }

    private fun log(text: String) {
        val className = "GJForgotPasswordUseCase"
        android.util.Log.d(className, "$className> $text")
    }
}
