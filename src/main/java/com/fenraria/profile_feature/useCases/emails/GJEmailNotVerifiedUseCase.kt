/*
 * Tells the user that their email is not verified and offers to resend the verification email. The
 * status bar variant has no title and uses a different message. The OK button only dismisses. The
 * resend button launches a coroutine on activity.mainScope that calls userService.resendEmail and
 * passes the result to showMessage with a WhatNext choice. onDone gets false when the context is
 * not a GJBaseActivity, and true as soon as the dialog is shown.
 */
package com.fenraria.profile_feature.useCases.emails

import android.app.AlertDialog
import android.content.Context
import com.fenraria.common.GJEnvironment
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.profile_feature.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class GJEmailNotVerifiedUseCase(fromStatusBar: Boolean = false) : GJEmailRelatedUseCase(fromStatusBar) {
    companion object {
        const val dialogTag = "dialog_emailNotVerified"
    }
    /**
     * A null title means setTitle is never called, so the status bar dialog shows only its
     * message.
     */
    private val titleStringRes : Int? = if (fromStatusBar) null else R.string.not_verified_title
    private val messageStringRes = if (fromStatusBar) R.string.not_verified_message_bar else R.string.not_verified_message

    override fun executeAsync(context: Context?, onDone: ((Boolean) -> Unit)?) {
        val activity = context as? GJBaseActivity
        if (activity == null) {
            log("This UseCase needs a object instance of GJBaseActivity class to be executed successfully.")
            // Ends without showing anything; callers learn of the failure only through onDone.
            onDone?.invoke(false)
            return
        }
        log("Going to show a AlertDialog (fromStatusBar : $fromStatusBar)")
        val alert = AlertDialog.Builder(activity)
        if (titleStringRes != null) {
            alert.setTitle(titleStringRes)
        }
        alert.setMessage(messageStringRes)
            .setNegativeButton(R.string.ok) {dialog, id ->
                dialog.dismiss()
            }
            .setPositiveButton(R.string.not_verified_resend_email) {dialog, id ->
                dialog.dismiss()
                // Runs after the dialog is dismissed and is tied to the activity's scope, so it
                // stops if that scope is cancelled.
                activity.mainScope.launch {
                    val response = try {
                        GJEnvironment.userService.resendEmail()
                    } catch (ex : Throwable) {
                        // Cancellation is rethrown so a cancelled scope stops quietly instead of
                        // showing the network error message.
                        if (ex is CancellationException) throw ex
                        log("Resend email failed: $ex")
                        showMessage(activity, activity.getString(R.string.generic_network_error_message), WhatNext.NoAction)
                        null
                    }
                    // A thrown error tells the user the resend failed and leaves response null.
                    if (response != null) {
                        val code = response.body()?.meta?.messageContainer?.codeIntOrNull
                        // Message code successCode maps to NoAction; any other code, or none, maps to
                        // EmailVerification. A missing body gives an empty message.
                        val whatNext = if (code == successCode) WhatNext.NoAction else WhatNext.EmailVerification
                        val message = response.body()?.meta?.messageContainer?.message ?: ""
                        showMessage(activity, message, whatNext)
                    }
                }
            }
            .show()
        // True means the dialog was shown, not that a resend happened. It is called before the
        // user presses any button.
        onDone?.invoke(true)
    }

    fun log(message: String) {
        val className = "GJEmailNotVerifiedUseCase"
        android.util.Log.d(className, "$className> $message")
    }
}
