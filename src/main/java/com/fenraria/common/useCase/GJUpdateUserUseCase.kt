/*
 * Sends the user's name, gender and date of birth to the user service from the main thread, with a
 * progress indicator on the calling activity. Failure is reported through onErrorMessage with a
 * message taken from the error body. On success, the use case reloads user info and config, then
 * reloads coupons for a profile update. The outcome is exposed through mIsSuccessful, which starts
 * false and is left unchanged when a precondition fails or the request fails.
 */
package com.fenraria.common.useCase

import android.content.Context
import android.util.Log
import com.fenraria.common.GJEnvironment
import com.fenraria.common.R
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.models.GJRegisterValues
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.coupons.useCases.GJLoadCouponsUseCase
import com.fenraria.common.network.extensions.safeIsSuccessful
import com.fenraria.common.network.requests.GJUpdateUserRequest
import com.fenraria.common.network.responses.GJErrorResponse
import com.fenraria.common.tracking.GJEventsManager
import com.fenraria.common.utils.getSimpleNameObjectString
import com.fenraria.common.utils.toStringWithDateOfBirthAPIFormat
import com.fenraria.greenjinncoupons.core.tracking.GJFacebookEventsTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

open class GJUpdateUserUseCase(
    private val onErrorMessage: ((message: String) -> Unit)?,
    private val registerValues: GJRegisterValues?
) : GJSuspendableUseCase() {

    internal var mIsSuccessful = false

    override val isSuccessful: Boolean get() {
        return mIsSuccessful
    }

    override suspend fun execute(context: Context?) {
        withContext(Dispatchers.Main) {
            val c = context
            // Without a GJBaseActivity there is no progress UI and no way to resolve strings, so
            // execution stops and isSuccessful stays as it was.
            if (c !is GJBaseActivity) {
                log("${GJUpdateUserUseCase::class.simpleName} requires a valid ${GJBaseActivity::class.simpleName} to be executed. END.")
                return@withContext
            }

            if (registerValues == null || !registerValues.isValid) {
                log("GJRegisterValues requires a valid ${GJRegisterValues::class.java.getSimpleNameObjectString()} to be executed. END.")
                return@withContext
            }

            val service = GJEnvironment.userService

            c.showProgressIndicator()

            val updateResponse = registerValues.let {
                try {
                    // A missing gender or date of birth is sent as an empty string. Any throwable
                    // from building or sending the request turns the response into null, which
                    // then goes through the safeIsSuccessful check below.
                    val request = GJUpdateUserRequest(
                        it.firstName,
                        it.lastName,
                        it.gender?.rawValue ?: "",
                        it.dateOfBirth?.toStringWithDateOfBirthAPIFormat ?: ""
                    )

                    service.updateUser(request)
                } catch (ex: Throwable) {
                    null
                }
            }
            if (!updateResponse.safeIsSuccessful) {
                // The first non-empty message wins: validation error, then general error, then the
                // message container, and otherwise the generic string resource.
                val errMessage = GJErrorResponse(updateResponse?.errorBody()).run {
                    meta.validationError?.message?.takeIf { it.isNotEmpty() }
                        ?: meta.error?.message?.takeIf { it.isNotEmpty() }
                        ?: meta.messageContainer?.message?.takeIf { it.isNotEmpty() }
                        ?: c.getString(R.string.S3A_message)
                }
                // The indicator is hidden before onErrorMessage runs, mirroring the hide at the
                // end of the success path.
                c.hideProgressIndicator()
                onErrorMessage?.invoke(errMessage)
                return@withContext
            }
            // The flag is set before the refreshes, so isSuccessful is already true if a later
            // refresh or the coupon load throws.
            mIsSuccessful = updateResponse.safeIsSuccessful


            // Refresh user data and config data.
            GJEnvironment.userInfoDataSource.refresh()
            GJEnvironment.configDataSource.refresh()

            // Refresh coupons data source.
            GJLoadCouponsUseCase(GJLoadCouponsUseCase.Companion.Reason.ProfileUpdate).execute(c)
            // The indicator is hidden only after the user, config and coupon reloads finish, so it
            // covers the whole update.
            c.hideProgressIndicator()
        }
    }

    private fun trackRegistrationEvent() {
        // Track the event
        GJEventsManager.track(
            "Registration",
            GJMap.withKeyValue("Method", "Email")
        )

        // Track the Facebook event
        GJFacebookEventsTracker.trackEvent(
            "fb_mobile_complete_registration",
            "fb_registration_method",
            "Email"
        )
    }

    /**
     * Uses the class simple name both as the log tag and as the message prefix.
     */
    private fun log(string: String) {
        Log.d(GJUpdateUserUseCase::class.simpleName, "${GJUpdateUserUseCase::class.simpleName}> $string")
    }
}
