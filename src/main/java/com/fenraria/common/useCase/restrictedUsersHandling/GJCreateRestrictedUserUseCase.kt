/*
 * Sets up a restricted user session by asking the user service for restricted credentials, then
 * loads coupon data for it. The request is sent through retryCatching, and the shouldRetryBlock
 * decides whether each response is usable. A usable response's credentials, session id and refresh
 * token are written to shared global state before the coupon preference and coupon loading use
 * cases run. Success is flagged only after that whole sequence completes.
 */
package com.fenraria.common.useCase.restrictedUsersHandling

import android.content.Context
import android.util.Log
import com.fenraria.common.GJEnvironment
import com.fenraria.common.models.GJCountryCode
import com.fenraria.common.models.GJUserCredentials
import com.fenraria.common.models.couponPreferences.useCases.GJSelectAllCouponPreferencesUseCase
import com.fenraria.common.models.coupons.useCases.GJLoadCouponsUseCase
import com.fenraria.common.network.requests.GJGetRestrictedUserRequest
import com.fenraria.common.network.responses.GJRestrictedUserCreationResponse
import com.fenraria.common.useCase.GJSuspendableUseCase
import com.fenraria.common.utils.getAsTimesString
import com.fenraria.common.utils.retryCatching
import kotlinx.coroutines.withContext

class GJCreateRestrictedUserUseCase : GJSuspendableUseCase() {
    /**
     * Starts false and is only ever set to true, after the coupon use cases return; a null context
     * or a null response leaves it false.
     */
    private var mIsSuccessful = false

    override val isSuccessful: Boolean get() {
        return mIsSuccessful
    }

    override suspend fun execute(context: Context?) {
        withContext(preferredDispatcher) {
            if (context == null) {
                Log.d("GJCreateRestrictedUserUseCase", "This UseCase requires a Context object which is not null")
                return@withContext
            }
            // The request passes the device's country code, taken from the context. retryCatching
            // is given at most three attempts.
            val response: GJRestrictedUserCreationResponse? = retryCatching(
                times = 3,
                block = {
                    GJEnvironment
                        .userService
                        .getRestrictedUser(
                            GJGetRestrictedUserRequest(
                                "1",
                                GJCountryCode.calculatedCurrentCountryCodeFrom(context)
                            )
                        )
                        .body()
                },
                // true means the response is unusable and the call should be retried
                shouldRetryBlock = { returnedRestrictedUserResponseObject: GJRestrictedUserCreationResponse?, retryNumber: Int ->
                    log("Retrying API call for the ${retryNumber.getAsTimesString()}")

                    !(
                            returnedRestrictedUserResponseObject != null &&
                            returnedRestrictedUserResponseObject.credentials?.isValid == true &&
                            returnedRestrictedUserResponseObject.credentials?.type == GJUserCredentials.Type.Restricted &&
                            returnedRestrictedUserResponseObject.sessionId != null
                        )
                }
            )

            // This checks only for null; the shouldRetryBlock conditions are not checked again
            // here.
            if (response == null) {
                // Resolves to the private error below, because member functions win over Kotlin's
                // top-level error(); it only logs, so the return that follows is reached.
                error("The GJUserCredentials object obtained is not valid. Going to fail. END")
                return@withContext
            }

            // Credentials and session are stored before the coupon use cases run, so those use
            // cases start with the new session in place.
            GJUserCredentials.current = response.credentials
            GJEnvironment.sessionProvider.sessionId = response.sessionId
            GJEnvironment.sessionProvider.refreshToken = response.refreshToken

            GJSelectAllCouponPreferencesUseCase()
                .execute(context)
            GJLoadCouponsUseCase(reason = GJLoadCouponsUseCase.Companion.Reason.ProfileUpdate)
                .execute(context)

            this@GJCreateRestrictedUserUseCase.mIsSuccessful = true

            log("Got a restricted user. Going to call again prepare to ensure all is prepared.")
        }
    }

    private fun log(message: String) {
        // The class simple name is used both as the log tag and as a prefix on the message.
        Log.d(GJCreateRestrictedUserUseCase::class.simpleName, "${GJCreateRestrictedUserUseCase::class.simpleName}> $message")
    }

    private fun error(message: String) {
        Log.e(GJCreateRestrictedUserUseCase::class.simpleName, "${GJCreateRestrictedUserUseCase::class.simpleName}> $message")
    }
}
