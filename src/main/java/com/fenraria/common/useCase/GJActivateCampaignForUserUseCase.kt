/*
 * Activates a shared campaign for the current user from a shared URL part, then makes sure the
 * resulting coupons are stored locally. execute runs on the main dispatcher. It rejects contexts
 * that are not activities and link values that are empty or reserved, then shows a progress
 * indicator and calls the activation API through retryCatching. A response without coupon IDs, or
 * no response at all, sends failure feedback and shows a rescue toast or an error dialog.
 * Otherwise the public result properties are filled, any coupons not yet stored are loaded through
 * GJLoadGivenCouponsUseCase, and the config is refreshed; callers read the properties once execute
 * returns.
 */
package com.fenraria.common.useCase

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.fenraria.common.GJEnvironment
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.models.coupons.GJCouponJoinedId
import com.fenraria.common.models.coupons.allWithJoinedIdIn
import com.fenraria.common.models.coupons.useCases.GJLoadCouponsUseCase
import com.fenraria.common.models.coupons.useCases.GJLoadGivenCouponsUseCase
import com.fenraria.common.network.requests.GJActivateCampaignFeedbackRequest
import com.fenraria.common.network.requests.GJActivateCampaignRequest
import com.fenraria.common.network.responses.GJAttachedUserToCampaignResponse
import com.fenraria.common.network.responses.GJAttachedUserToCampaignResponse.Companion.ErrorCode
import com.fenraria.common.network.responses.errorResponse
import com.fenraria.common.utils.getAsTimesString
import com.fenraria.common.utils.retryCatching
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A null or empty sharedUrlPart makes execute log and return before any network call, so
 * isSuccessful stays false.
 */
class GJActivateCampaignForUserUseCase(private val sharedUrlPart: String?): GJSuspendableUseCase() {

    // --------------------------------------------------------------------------------------------
    // Properties
    // --------------------------------------------------------------------------------------------
    private var mIsSuccessful = false

    /**
     * HTTP status of the response that retryCatching finally returned; stays null when it returned
     * no response.
     */
    var mainAPIResponseCode: Int? = null
        private set

    /**
     * Set only on the success paths to the first joined ID of the response; stays null when
     * activation fails or the coupons are still missing after loading.
     */
    var newlyActivatedCouponJoinedId: GJCouponJoinedId? = null
        private set

    // Whether the activated campaign's coupons should be opened in the Near me tab.
    var toOpenInNearMe = false
        private set

    // IDs of the activated coupons that should be opened in the Near me tab, sorted by their
    // activation priority.
    var toOpenInNearMeForActivatedCouponsIDs: List<String>? = null
        private set

    /**
     * Main is required because execute drives the progress indicator, toasts and dialogs directly.
     */
    override val preferredDispatcher: CoroutineDispatcher
        get() = Dispatchers.Main

    // --------------------------------------------------------------------------------------------
    // Public methods
    // --------------------------------------------------------------------------------------------
    override val isSuccessful: Boolean get() {
        return mIsSuccessful
    }

    override suspend fun execute(context: Context?) {

        withContext(this.preferredDispatcher) {

            // Fail early.
            if (context !is GJBaseActivity) {
                // This calls the class's private logging helper, which only logs, not Kotlin's
                // throwing error(), so the return below is reached.
                error("A Context object which is an GJBaseActivity is required. END")
                return@withContext
            }

            val s = this@GJActivateCampaignForUserUseCase.sharedUrlPart

            val sharedUrlPart = if (s.isNullOrEmpty()) {
                error("The given value is not a sharedUrlPart. END.")
                return@withContext
            } else if (reservedLinkUIDs.contains(s)) {
                log("The given value is not a reserved. END.")
                return@withContext
            } else {
                s
            }

            // Each return from here on hides the indicator first, so it is not left on screen.
            context.showProgressIndicator()

            log("Going to activate the campaign with $sharedUrlPart as sharedUrlPart...")

            // Exceptions inside the block become null. With a null response or a non-2xx code such
            // as 500, the call is retried; a code listed in nonRetryableErrors stops retrying at
            // once.
            val attachedUserToCampaignResponse =
                retryCatching(
                    times = 10,
                    block = {
                        try {
                            val request = GJActivateCampaignRequest(sharedUrlPart, context.isInstantApp())
                            GJEnvironment.couponSharingService.activateCampaignForUser(request)
                        } catch (e: Throwable) {
                            null
                        }
                    },
                    shouldRetryBlock = { apiResponse, retryCount ->
                        log("Retrying API call for the ${retryCount.getAsTimesString()}")

                        if (ErrorCode.nonRetryableErrors.map { it.rawValue }.contains(apiResponse?.code())) {
                            false // Don't retry.
                        } else {
                            // Retry whenever the response is not successful
                            if (apiResponse == null) {
                                true
                            } else {
                                !apiResponse.isSuccessful
                            }
                        }
                    }
                )

            // Recorded before the body is parsed, so it is available for the feedback reason and
            // to callers even on failure.
            mainAPIResponseCode = attachedUserToCampaignResponse?.code()

            // Without a body, the response is built from the error body.
            val gjAttachedUserToCampaignResponse =
                attachedUserToCampaignResponse?.body() ?: kotlin.run {
                    // With no response at all, or if reading the error body throws, GJMap is built
                    // from an empty string.
                    GJAttachedUserToCampaignResponse(
                        GJMap(
                            attachedUserToCampaignResponse?.errorBody()?.let { errorBody ->
                                try {
                                    errorBody.string()
                                } catch (e: Throwable) {
                                    ""
                                }
                            }.orEmpty()
                        )
                    )
                }

            // Success depends on the response carrying coupon IDs, not on the HTTP status: a 2xx
            // with no IDs takes the failure branch, and an error body that carries IDs counts as
            // activated.
            val newlyActivatedCoupons = gjAttachedUserToCampaignResponse.couponJoinedIds.let { couponJoinedIds ->
                if(couponJoinedIds.isNotEmpty()) {
                    gjAttachedUserToCampaignResponse
                } else {
                    null
                }
            }

            if (newlyActivatedCoupons == null) {

                // No response means a network problem; any response, whatever its code, counts as
                // an API error, e.g. 409 gives feedback reason "API_error_409".
                val errorReason = if (attachedUserToCampaignResponse == null) {
                    ErrorReason.GenericNetworkIssues
                } else {
                    ErrorReason.APIError
                }

                // >> UI
                context.hideProgressIndicator()

                notifyUseCaseError(
                    context,
                    sharedUrlPart = sharedUrlPart,
                    errorReason,
                    errorCode =
                    ErrorCode.fromInt(
                        attachedUserToCampaignResponse?.code()
                    ),

                    mainAPIResponseCode,
                    gjAttachedUserToCampaignResponse.isRescue
                )

                error("The campaign activation FAILED (with code ${attachedUserToCampaignResponse?.code() ?: "NO_ERROR"} and ${attachedUserToCampaignResponse?.let { response -> response.errorResponse?.messageByPriority } ?: "NO_REASON"} as reason). END.")
                return@withContext
            } else {
                log("The campaign is now active (${newlyActivatedCoupons.couponJoinedIds.firstOrNull()}) going to call a GJLoadCouponsUseCase.")
            }

            toOpenInNearMe = gjAttachedUserToCampaignResponse.toOpenInNearMe


            // Keep only the IDs flagged to be opened in Near me, sorted by activation priority.
            toOpenInNearMeForActivatedCouponsIDs = gjAttachedUserToCampaignResponse.toOpenInNearMeForActivatedCouponsIDs?.let { map ->
                map.filter { entry -> entry.value }.keys.sortedBy { couponJoinedId ->
                    newlyActivatedCoupons.activatedCouponsPriority[GJCouponJoinedId.from(couponJoinedId)]
                }
            }

            // Set before the coupons are checked locally, so it stays true even if loading them
            // fails below and an error is shown.
            mIsSuccessful = true

            // This first check uses activatedCouponsIds; the check after loading uses
            // couponJoinedIds.
            val areTheCouponsAvailableLocally = areTheCouponsAvailableLocally(newlyActivatedCoupons.activatedCouponsIds)

            // True when the coupons were already stored, which skips both loading and the config
            // refresh.
            val avoidedUseCase = if (areTheCouponsAvailableLocally) {
                log("GJLoadCouponsUseCase avoided")
                newlyActivatedCouponJoinedId = newlyActivatedCoupons.couponJoinedIds.firstOrNull()
                true
            } else {
                // Runs in the same context, so loading finishes before the check that follows.
                GJLoadGivenCouponsUseCase(newlyActivatedCoupons.activatedCouponsIds, GJLoadCouponsUseCase.Companion.Reason.SharedCampaignActivated).execute(context)

                val isStatus = areTheCouponsAvailableLocally(newlyActivatedCoupons.couponJoinedIds)
                if (!isStatus) {

                    // >> UI
                    context.hideProgressIndicator()

                    // Reported as MissingCoupon, so the feedback reason becomes
                    // "Missing_coupons_after_reload" plus the main response code, e.g.
                    // "Missing_coupons_after_reload_200".
                    notifyUseCaseError(
                        context,

                        sharedUrlPart = sharedUrlPart,
                        errorReason =
                        ErrorReason.MissingCoupon,
                        errorCode =
                        ErrorCode.NoCouponErrorCode,

                        mainAPIResponseCode,
                        newlyActivatedCoupons.isRescue
                    )

                    return@withContext
                }

                false
            }


            // A rescue activation shows the same toast on success as on failure.
            if (gjAttachedUserToCampaignResponse.isRescue) {
                Toast.makeText(
                    context,
                    com.fenraria.common.R.string.campaign_activation_rescue_error_line,
                    Toast.LENGTH_SHORT
                ).show()
            }

            // The config is refreshed only when coupons had to be loaded.
            if (!avoidedUseCase) {
                // Reload the config
                GJEnvironment.configDataSource.refresh()
            }

            newlyActivatedCouponJoinedId = newlyActivatedCoupons.couponJoinedIds.firstOrNull()

            success("Called handling onCampaignActivated block after ${if (avoidedUseCase) { "GJLoadCouponsUseCase" } else { "GJPullToRefreshUseCase" } }. END.")

            // >> UI
            context.hideProgressIndicator()
        }
    }

    // --------------------------------------------------------------------------------------------
    // Private methods
    // --------------------------------------------------------------------------------------------

    private suspend fun areTheCouponsAvailableLocally(joinedIds: Collection<GJCouponJoinedId>): Boolean {
        // Compares counts only: true when the lookup returns as many coupons as IDs were given.
        return GJCoupon.allWithJoinedIdIn(joinedIds).size == joinedIds.size
    }

    /**
     * log, error and success write at debug, error and info level, all with the class name as tag.
     */
    private fun log(message: String) {
        Log.d(
            GJActivateCampaignForUserUseCase::class.simpleName,
            msg(message)
        )
    }

    private fun error(message: String) {
        Log.e(
            GJActivateCampaignForUserUseCase::class.simpleName,
            msg(message)
        )
    }

    private fun success(message: String) {
        Log.i(
            GJActivateCampaignForUserUseCase::class.simpleName,
            msg(message)
        )
    }

    /**
     * Prefixes the text, e.g. "GJActivateCampaignForUserUseCase> Going to activate…".
     */
    private fun msg(message: String): String {
        return "${GJActivateCampaignForUserUseCase::class.simpleName}> $message"
    }

    companion object {

        /**
         * The raw values are sent as the failure reason in the feedback request.
         */
        enum class ErrorReason(val rawValue: String) {
            GenericNetworkIssues("generic_network_issue"),
            APIError("API_error"),
            MissingCoupon("Missing_coupons_after_reload");

            /**
             * Appends the response code when there is one: APIError with 500 gives
             * "API_error_500", and with null gives "API_error".
             */
            fun rawValueAndAPIErrorCode(mainAPIResponseCode: Int?): String {
                return rawValue + (mainAPIResponseCode?.let { code ->
                    "_${code}"
                } ?: "")
            }
        }

        private const val kMessage = "kMessage"

        // Sends the activation failure feedback to the API, then shows the error to the user.
        private suspend fun notifyUseCaseError(
            context: GJBaseActivity,
            sharedUrlPart: String?,
            errorReason: ErrorReason?,

            errorCode: ErrorCode?,
            mainAPIResponseCode: Int?,
            isRescue: Boolean
        ) {

            // Any failure while sending feedback is swallowed so the error UI below is still
            // shown.
            val couponSharingService = GJEnvironment.couponSharingService

            try {
                val request = GJActivateCampaignFeedbackRequest()

                // errorReason takes precedence; errorCode's raw value is used only when
                // errorReason is null, and the result is "null" if both are.
                request.reason = errorReason?.rawValueAndAPIErrorCode(mainAPIResponseCode) ?:  errorCode?.rawValue.toString()
                request.sharedUrlPart = sharedUrlPart.orEmpty()

                couponSharingService.activateCampaignFeedback(request)
            } catch (e: Throwable) { }

            // Show the error feedback to the user
            showErrorUI(context, errorCode, mainAPIResponseCode, isRescue)
        }

        /**
         * Link values treated as generic rather than campaign-specific; execute stops early on
         * them.
         */
        private val reservedLinkUIDs = setOf("generic_adv", "generic_adv_us", "strong_roots_app_clip_july_21", "magic-link")

        private fun showErrorUI(
            context: GJBaseActivity,
            errorCode: ErrorCode?,
            mainAPIResponseCode: Int?,
            isRescue: Boolean
        ) {
            // Rescue cases get the toast instead of the dialog.
            if (isRescue) {
                Toast.makeText(
                    context,
                    com.fenraria.common.R.string.campaign_activation_rescue_error_line,
                    Toast.LENGTH_SHORT
                ).show()
                return
            }

            // UserIsNotNew and CampaignExpired have their own messages; every other code,
            // including null, gets the generic activation error.
            val message =
                context.getString(
                    when
                    (errorCode) {
                        ErrorCode.UserIsNotNew ->
                            com.fenraria.common.R.string.R1C_message

                        ErrorCode.CampaignExpired ->
                            com.fenraria.common.R.string.campaign_expired_error_message

                        else ->
                            com.fenraria.common.R.string.campaign_activation_generic_error_line
                    }
                )

            // The dialog can be dismissed by back or outside tap as well as by OK, and none of
            // these actions runs extra code.
            GJActivateCampaignForUserAlertDialog(context).setMessage(
                message
            ).setPositiveButton(com.fenraria.common.R.string.button_ok) { dialog, which ->
                // Nothing to do, the dialog just closes.
            }.setCancelable(
                true
            ).show()
        }
    }
}
