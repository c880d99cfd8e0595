/*
 * Connects a PayPal account in two steps. executeAsync starts GJPayPalConnectActivity under
 * PayPalRequestCode and keeps the onDone callback. The host activity must then pass its activity
 * result to onActivityResult. If the result is OK and carries an authorization code, a main-scope
 * coroutine sends the code to the user service. Success with no error message reports true and
 * refreshes user info. Any other response shows an alert chosen from the error code and reports
 * false. A cancelled result or a missing code reports false at once.
 */
package com.fenraria.profile_feature.useCases

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.util.Log

import com.fenraria.common.GJEnvironment
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.activities.startOn
import com.fenraria.common.network.extensions.safeIsSuccessful
import com.fenraria.common.network.requests.GJPayPalConnectRequest
import com.fenraria.common.network.responses.GJErrorResponse
import com.fenraria.common.useCase.GJUseCase
import com.fenraria.common.utils.getSimpleNameObjectString
import com.fenraria.profile_feature.R
import com.fenraria.profile_feature.activities.paypalConnect.GJPayPalConnectActivity

import java.util.Random

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class GJPaypalConnectionUseCase : GJUseCase() {

    /**
     * executeAsync stores this callback and onActivityResult reads it, so the same instance must
     * receive both calls.
     */
    private var onDone: ((Boolean) -> Unit)? = null

    override fun executeAsync(context: Context?, onDone: ((Boolean) -> Unit)?) {

        // A null context also fails this check. In that case onDone gets false and the activity is
        // not started.
        if(context !is GJBaseActivity){
            error("This useCase execution requires a non-NULL ${GJBaseActivity::class.java.getSimpleNameObjectString()}")
            onDone?.invoke(false)
            return
        }

        this.onDone = onDone

        Intent(context, GJPayPalConnectActivity::class.java).startOn(context, PayPalRequestCode)
    }

    /**
     * Returns false for any other request code so the caller can route that result elsewhere. It
     * also returns false when no code arrives. It returns true once the request is launched,
     * before its outcome is known.
     */
    fun onActivityResult(activity: GJBaseActivity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {

        if(requestCode != PayPalRequestCode) {
            return false
        }

        // The code is non-null only when the result is RESULT_OK and the intent carries the
        // authorization-code extra.
        val code = if(resultCode != Activity.RESULT_OK) null else data?.getStringExtra(kPaypalAuthorizationCodeKey)

        if(code != null){

            MainScope().launch {

                val userService = GJEnvironment.userService
                // A failed request is treated like an unsuccessful response
                val responseOrException = runCatching {
                    userService.paypalConnect(GJPayPalConnectRequest(code))
                }.getOrNull()
                // A successful HTTP response still counts as a failure if its body carries an
                // error message.
                if(responseOrException.safeIsSuccessful && responseOrException?.body()?.meta?.error?.message == null){
                    onDone?.invoke(true)
                    GJEnvironment.userInfoDataSource.refresh()
                }else {

                    // The error code comes from the body's meta first and, failing that, is parsed
                    // from the error body. For example, code 528 shows the email-already-used
                    // message.
                    AlertDialog.Builder(activity)
                            .setMessage(errorStringFromResponse(responseOrException?.body()?.meta?.error?.codeIntOrNull
                                    ?: GJErrorResponse(responseOrException?.errorBody()).meta.error?.codeIntOrNull, activity)
                            ).show()
                    onDone?.invoke(false)
                }
            }

        }else{
            onDone?.invoke(false)
            return false
        }

        return true
    }

    private fun log(message: String) = Log.d(GJPaypalConnectionUseCase::class.simpleName, "${GJPaypalConnectionUseCase::class.simpleName}> $message")

    private fun error(message: String) = Log.e(GJPaypalConnectionUseCase::class.simpleName, "${GJPaypalConnectionUseCase::class.simpleName}> $message")

    companion object {

        // Codes 527 and 528 map to their own strings. A null code or any other code gives the
        // generic network error message.
        fun errorStringFromResponse(codeInt: Int?, context: Context): String {
            return when(codeInt){
                PAYPAL_USER_NOT_VALID -> context.getString(R.string.paypal_not_valid_527)
                PAYPAL_EMAIL_ALREADY_USED -> context.getString(R.string.paypal_email_used_528)
                else -> context.getString(R.string.generic_network_error_message)
            }
        }

        const val PAYPAL_USER_NOT_VALID = 527
        const val PAYPAL_EMAIL_ALREADY_USED = 528
        const val kPaypalAuthorizationCodeKey = "kPaypalAuthorizationCodeKey"

        const val kMessage = "message"

        // This value is picked once per process, in the range 0 to 9998, when the companion is
        // first used. Every instance shares it.
        val PayPalRequestCode = Random().nextInt(9999)
    }
}
