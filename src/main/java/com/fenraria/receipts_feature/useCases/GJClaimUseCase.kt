/*
 * Runs a cashback claim for a GJClaimData object as a chain of UI steps on the main thread. It
 * first checks that the claim is active and fetches the user's payment account. It then either
 * asks the user to confirm, or offers to open the profile so payment details can be filled in.
 * After confirmation it tracks the event, calls the claim endpoint and shows the outcome, then
 * starts a detached rating use case and awaits a receipts refresh. Every early exit, whether a
 * failure or a refusal, returns with isSuccessful still false, and the private extensions at the
 * end give all steps one log format.
 */
package com.fenraria.receipts_feature.useCases

import android.content.Context
import android.content.DialogInterface
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.fenraria.common.DynamicFeatures
import com.fenraria.common.GJEnvironment
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.activities.startOn
import com.fenraria.common.components.suspendableShow
import com.fenraria.common.models.GJClaimData
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.tracking.GJEventsManager
import com.fenraria.common.useCase.GJRatingSubmitUseCase
import com.fenraria.common.useCase.GJSuspendableUseCase
import com.fenraria.common.useCase.pullToRefresh.GJReceiptsPullToRefreshUseCase
import com.fenraria.common.utils.GJSharedSettings
import com.fenraria.common.utils.getSimpleNameObjectString
import com.fenraria.receipts_feature.R
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Performs a claim action
 */
class GJClaimUseCase(private val claimData: GJClaimData?): GJSuspendableUseCase() {
    
    /**
     * Set to true only as the very last step of a fully completed claim and never reset. It reads
     * false after any early return and stays true if this instance is executed again.
     */
    private var mIsSuccessful = false
    
    override val isSuccessful: Boolean get() {
        
        return mIsSuccessful
        
    }
    
    /**
     * Main is used because the whole execute body shows dialogs and toggles the progress
     * indicator, which Android allows only on the UI thread; the service calls inside therefore
     * run within this same context.
     */
    override val preferredDispatcher: CoroutineDispatcher get() {
        
        return Dispatchers.Main
        
    }
    
    override suspend fun execute(context: Context?) {
        
        withContext(preferredDispatcher) {
            
            // A null or inactive claim stops before any UI appears; only a log line records it.
            if (claimData == null || !claimData.active) {
                
                error("The given GJClaimData object is not claimable. END.")
                
                return@withContext
                
            }
            
            // Dialogs and the progress indicator need a GJBaseActivity, so a plain Context or a
            // null context only logs and returns.
            val activity = context as? GJBaseActivity
                ?: let {
                    
                    error("This useCase requires a ${Context::class.java.getSimpleNameObjectString()} which is a GJBaseActivity object. END.")
                    
                    return@withContext
                    
                }
            
            // This indicator wraps only the payment account request and is hidden right after it,
            // whether the call returned or threw, so no dialog appears over it.
            activity.showProgressIndicator()
            
            // check whether the user already has valid payment details
            val paymentAccountResponse =
                GJEnvironment.userService.runCatching {
                    
                    paymentAccountType()
                    
                }.getOrNull()
            
            activity.hideProgressIndicator()
            
            // runCatching turns any exception from the call into null, so a thrown network error
            // lands here and shows the same generic error dialog as an unsuccessful response
            // below.
            val paymentAccountResponseLocal = paymentAccountResponse
                ?: let {
                    
                    error("API failed. END.")
                    
                    AlertDialog.Builder(activity)
                        .setMessage(R.string.generic_network_error_message)
                        .setNeutralButton(
                                
                                R.string.cancel
                                
                        ) { _: DialogInterface?, _: Int -> }
                        .show()
                    
                    return@withContext
                    
                }
            
            val isPaymentAccountResponseSuccessful = paymentAccountResponseLocal.isSuccessful
            
            // A response that arrived but is not successful is handled exactly like a failed call.
            if (!isPaymentAccountResponseSuccessful) {
                
                error("API failed. END.")
                
                AlertDialog.Builder(activity)
                    .setMessage(R.string.generic_network_error_message)
                    .setNeutralButton(
                        
                        R.string.cancel
                        
                    ) { _: DialogInterface?, _: Int -> }
                    .show()
                
                return@withContext
                
            }
            
            // Keeps the payment details only when they are present and isValid. A missing body,
            // missing details or invalid details all give null and lead to the go-to-profile
            // branch.
            val paymentDetails = paymentAccountResponseLocal
                .body()
                ?.paymentDetails
                ?.run {

                    let { paymentDetails ->

                        if (paymentDetails.isValid) {

                            paymentDetails

                        } else {

                            null

                        }

                    }

                }
            
        if (paymentDetails != null) {
            
                // if we have a valid payment details object, ask the user for an explicit confirmation
                // before going on with the claim
                
                log("Going to show a proper AlertDialog to ask a further confirmation to the user...")
                
                AlertDialog
                    .Builder(activity)
                    .setTitle(R.string.ClaimRequest_payment_title)
                    .setMessage(R.string.ClaimRequest_payment_subtitle)
                    .let {
                        
                        // Suspends until the user picks a button. Only the positive (yes) button
                        // continues; cancel or any other result ends the use case without a claim.
                        val id = it.suspendableShow(activity.getString(R.string.button_yes), activity.getString(R.string.cancel))
                        
                        when (id) {
                            
                            android.content.DialogInterface.BUTTON_POSITIVE -> {
                                
                                // we can go on with the claim procedure
                                
                            }
                            else -> {
                                
                                return@withContext
                                
                            }
                            
                        }
                        
                    }
                
            } else {
                
                // if we've a missing or invalid payment details object, ask to the user to go to the profile page and prompt the PaymentDetails configuration
                
                warning("Going to ask to the user to prompt the PaymentDetails, because is not valid the one got from API. END.")
                
                // Whatever the user picks here, the use case returns afterwards without claiming,
                // so the claim has to be started again once payment details are saved.
                AlertDialog
                    .Builder(activity)
                    .setMessage(R.string.payment_required_error)
                    .let {
                        
                        val id = it.suspendableShow(activity.getString(R.string.call_to_action_go_to_profile), activity.getString(R.string.cancel))
                        
                        when (id) {
                            
                            android.content.DialogInterface.BUTTON_POSITIVE -> {
                                
                                // newIntentIfAvailable can give null, in which case nothing is
                                // started and the dialog simply closes.
                                DynamicFeatures
                                    .InstalledOnlyApp
                                    .ActivitiesWithInputValues
                                    .Profile()
                                    .newIntentIfAvailable(context, true)
                                    ?.run {
                                        
                                        this
                                            .startOn(activity)
                                        
                                    }
                                
                            }
                            else -> {}
                            
                        }
                        
                    }
                
                return@withContext
                
            }
            
            // A second progress indicator covers the claim request. The event is tracked before
            // the request with the claim's moneyValue as text, so an attempt is recorded even when
            // the request then fails.
            activity.showProgressIndicator()
            
            // track the event...
    
            GJEventsManager.track(
                
                    "Cashback",
                    GJMap.withKeyValue("Claim", claimData.moneyValue.toString())
                
            )
            
            log("Going to call main API...")
            
            val claimResponse =
                GJEnvironment.userService.runCatching {
                    
                    claim()
                    
                }.getOrNull()
            
        // A null from runCatching (the call threw) and a non-successful response both give false
        // here.
        val isClaimSuccessful = claimResponse
            ?.isSuccessful
            ?: false
            
            activity.hideProgressIndicator()
            
            if (!isClaimSuccessful) {
                
                error("The claim has failed. END.")
                
                AlertDialog.Builder(activity)
                    .setMessage(R.string.generic_network_error_message)
                    .setNeutralButton(
                        
                        R.string.cancel
                        
                    ) { _: DialogInterface?, _: Int -> }
                    .show()
                
                return@withContext
                
            }
            
            // show() does not wait for the user, so the steps below run while the success dialog
            // is still on screen.
            AlertDialog
                .Builder(activity)
                .setTitle(R.string.ClaimSuccessful_Title)
                .setMessage(R.string.ClaimSuccessful_Message)
                .setNeutralButton(
                    
                    R.string.ok
                
                ) { _: DialogInterface?, _: Int -> }
                .show()
            
            // After the success log, the counter of claims done in this session is increased.
            success("Claim-ed!")
            
            // count the claims done on this session
            GJSharedSettings.increaseNumberOfClaimsDoneOnThisSession()
            
            log("Going to execute a ${GJRatingSubmitUseCase::class.simpleName} object after the claim DETACHED...")
            
            // Started with executeAsync and not awaited. Its callback only logs, so the rating
            // step's outcome never changes this claim's result.
            GJRatingSubmitUseCase().executeAsync(context) {
                
                log("${GJRatingSubmitUseCase::class.simpleName} object executed after the claim")
                
            }
            
            log("Going to execute a ${GJReceiptsPullToRefreshUseCase::class.simpleName} object after the claim...")
            
            // Unlike the rating use case, the receipts refresh is awaited, so mIsSuccessful
            // becomes true only after it returns.
            GJReceiptsPullToRefreshUseCase()
                .execute(context)
            
            mIsSuccessful = true
            
        }
        
    }
    
}

/**
 * Shared pattern for the four helpers: each tags the Android log with the class simple name and
 * prefixes the message with it. They differ only in level: debug here, error, warning, and info
 * for success.
 */
private fun GJClaimUseCase.log(message: String) {
    
    Log.d(GJClaimUseCase::class.simpleName, "${GJClaimUseCase::class.simpleName}> $message")
    
}

private fun GJClaimUseCase.error(message: String) {
    
    Log.e(GJClaimUseCase::class.simpleName, "${GJClaimUseCase::class.simpleName}> $message")
    
}

private fun GJClaimUseCase.warning(message: String) {
    
    Log.w(GJClaimUseCase::class.simpleName, "${GJClaimUseCase::class.simpleName}> $message")
    
}

private fun GJClaimUseCase.success(message: String) {
    
    Log.i(GJClaimUseCase::class.simpleName, "${GJClaimUseCase::class.simpleName}> $message")
    
}
