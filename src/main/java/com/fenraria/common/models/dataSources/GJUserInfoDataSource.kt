/*
 * Declares what a source of signed-in user state offers: LiveData streams for user info, config,
 * payment details, claim data and the account-deletion request, plus refresh, login-response
 * handling and a payment-reset use case. It also inherits logout use case emission and suspendable
 * preparation, so implementations are prepared before they are refreshed.
 */
package com.fenraria.common.models.dataSources

import android.content.Context

import androidx.lifecycle.LiveData

import com.fenraria.common.models.AccountDeletionRequestModel
import com.fenraria.common.models.GJClaimData
import com.fenraria.common.models.PaymentDetails
import com.fenraria.common.models.UserConfig
import com.fenraria.common.models.UserInfo
import com.fenraria.common.network.responses.GJSessionResponse
import com.fenraria.common.useCase.GJSuspendableUseCase
import com.fenraria.common.utils.interfaces.GJLogoutUseCaseEmitter
import com.fenraria.common.utils.interfaces.GJSuspendablePreparable

interface GJUserInfoDataSource : GJLogoutUseCaseEmitter, GJSuspendablePreparable {
    val userInfoLiveData: LiveData<UserInfo?>

    val userConfigLiveData: LiveData<UserConfig?>

    val userPaymentDetailsLiveData: LiveData<PaymentDetails?>

    val claimDataLiveData: LiveData<GJClaimData?>

    val accountDeletionRequestModel: LiveData<AccountDeletionRequestModel?>

    /**
     * Supplies a Context on demand and is nullable, so implementations must cope with it being
     * unset or returning null.
     */
    var contextGetter: (() -> Context?)?

    suspend fun refresh()

    /**
     * The shown implementation returns false for a null response or a missing context, and true
     * once the response has been posted and cached.
     */
    suspend fun handle(sessionResponse: GJSessionResponse?) : Boolean

    val resetPaymentAccountUseCase: GJSuspendableUseCase?
}
