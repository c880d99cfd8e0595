/*
 * Sends the contact form for the signed-in user. execute checks that it got a GJBaseActivity, a
 * UserInfo and a non-empty subject and message. It then shows the activity's progress indicator,
 * posts a GJContactRequest through GJEnvironment.contactService, stores the outcome in
 * mIsSuccessful and hides the indicator. The user sees the outcome as an error dialog or a success
 * toast, and callers can read it afterwards through isSuccessful.
 */
package com.fenraria.profile_feature.useCases

import android.content.Context
import android.util.Log
import android.widget.Toast

import com.fenraria.common.GJEnvironment
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.components.dialogFragments.GJGenericAPIErrorDialog
import com.fenraria.common.models.UserInfo
import com.fenraria.common.network.extensions.safeIsSuccessful
import com.fenraria.common.network.requests.GJContactRequest
import com.fenraria.common.useCase.GJSuspendableUseCase
import com.fenraria.profile_feature.R

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import retrofit2.Response

class GJContactUseCase(
    private val subject: String?,
    private val message: String?,
    private val userInfo: UserInfo?,
) : GJSuspendableUseCase() {

    /**
     * Backs isSuccessful. It starts false and is written only after an API call, so a run stopped
     * by a failed check leaves it unchanged.
     */
    private var mIsSuccessful: Boolean = false

    /**
     * Main is needed because execute touches the progress indicator, the dialog and Toast
     * directly.
     */
    override val preferredDispatcher: CoroutineDispatcher
        get() = Dispatchers.Main

    override val isSuccessful: Boolean
        get() = mIsSuccessful

    /**
     * To execute this useCase successfully, it is required to have a non-null userInfo parameter
     *  and non-empty parameters(subject, message).
     *
     * @param activityContext It is needed to have the progress indicator functionality
     */
    override suspend fun execute(activityContext: Context?): Unit = withContext(preferredDispatcher) {

        // Each failed check below calls the private error, which only logs. execute then returns
        // normally, without sending anything and without throwing.
        if (activityContext !is GJBaseActivity)
            error("A Context object which is an GJBaseActivity is required. END")
        else if (userInfo == null)
            error("This useCase execution requires a non-NULL UserInfo object")
        else if (subject.isNullOrEmpty())
            error("This useCase execution requires a not empty subject String object")
        else if (message.isNullOrEmpty())
            error("This useCase execution requires a not empty message String object")
        else {
            log("Going to send the API request...")

            // Show progress indicator
            activityContext.showProgressIndicator()

            // Execute the useCase
            val response: Response<*>? = GJEnvironment.contactService.runCatching {
                // runCatching turns any exception thrown by contact into a null response via
                // getOrNull, so a failed call reaches safeIsSuccessful instead of escaping
                // execute.
                contact(
                    GJContactRequest().apply {
                        // userInfo, subject and message are smart-cast to non-null here because of
                        // the checks above.
                        name = userInfo.fullName
                        emailAddress = userInfo.email
                        // The labels are needed because the request has its own subject and
                        // message properties, which would otherwise shadow the use case's values
                        // inside apply.
                        this@apply.subject = this@GJContactUseCase.subject
                        message = this@GJContactUseCase.message
                    }
                )
            }.getOrNull()

            // Get the result of API call
            mIsSuccessful = response.safeIsSuccessful

            log("The result of the API request is : $mIsSuccessful")

            // Hide progress indicator
            activityContext.hideProgressIndicator()

            // Show the result
            if (!isSuccessful)
                GJGenericAPIErrorDialog.show(activityContext)
            else
                Toast.makeText(
                    activityContext,
                    R.string.sending_contact_form_success,
                    Toast.LENGTH_SHORT
                ).show()
        }
    }

    private fun log(string: String) =
        Log.d(GJContactUseCase::class.simpleName, "${GJContactUseCase::class.simpleName}> $string")

    private fun error(string: String) =
        Log.e(GJContactUseCase::class.simpleName, "${GJContactUseCase::class.simpleName}> $string")
}
