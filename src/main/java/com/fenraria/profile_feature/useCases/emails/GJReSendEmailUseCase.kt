package com.fenraria.profile_feature.useCases.emails

import android.content.Context
import android.util.Log
import com.fenraria.common.GJEnvironment
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.profile_feature.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class GJReSendEmailUseCase(
    fromStatusBar: Boolean
) : GJEmailRelatedUseCase(fromStatusBar) {

    override fun executeAsync(context: Context?, onDone: ((Boolean) -> Unit)?) {
        val gjBaseActivity = context as? GJBaseActivity

        if (gjBaseActivity == null) {
            log("This UseCase needs a object instance of GJBaseActivity class to be executed successfully.")
            onDone?.invoke(false)
            return
        }

        gjBaseActivity.mainScope.launch {
            gjBaseActivity.showProgressIndicator()

            log("Going to show a AlertDialog (fromStatusBar : $fromStatusBar)")

            val userService = GJEnvironment.userService
            // Any thrown error other than cancellation, network failure included, tells the user the
            // resend failed, becomes null and is reported through onDone as false.
            val resEmailResend = try {
                userService.resendEmail()
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                showMessage(gjBaseActivity, gjBaseActivity.getString(R.string.generic_network_error_message), WhatNext.NoAction)
                null
            }

            // The indicator is hidden before branching, so it closes on both success and failure.
            gjBaseActivity.hideProgressIndicator()

            // A successful response is rejected only when its message container is explicitly marked invalid
            val isSuccess: Boolean =
                resEmailResend != null && resEmailResend.isSuccessful && (resEmailResend.body()?.meta?.messageContainer?.isNotValid != true)

            // The repeated null check lets the compiler smart-cast the response.
            if (isSuccess && resEmailResend != null) {

                // Code successCode shows the message with no follow-up; any other code, or none, leads to
                // email verification.
                val whatNext = when (resEmailResend.body()?.meta?.messageContainer?.codeIntOrNull) {
                    successCode -> WhatNext.NoAction
                    else -> WhatNext.EmailVerification
                }

                showMessage(
                    activity = gjBaseActivity,
                    message = resEmailResend.body()?.meta?.messageContainer?.message ?: "",
                    showAfter = whatNext,
                )
                onDone?.invoke(true)
            } else {
                onDone?.invoke(false)
            }
        }
    }

    fun log(message: String) = Log.d("GJReSendEmailUseCase", "GJReSendEmailUseCase> $message")
}
