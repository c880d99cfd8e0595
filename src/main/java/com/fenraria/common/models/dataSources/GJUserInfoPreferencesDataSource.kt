/*
 * Keeps the signed-in user's info, config, payment details, claim data and account-deletion
 * request in LiveData, and caches most of them as JSON strings in the user-info SharedPreferences.
 * prepareWith first posts whatever the cache holds, so observers see the last known state, then
 * refresh fetches each part from the user service and overwrites both the LiveData and the cache.
 * handle fills the same LiveData from a login response and records the login time. The logout use
 * case posts null everywhere and removes the cached keys. Network exceptions are swallowed by
 * runCatching, so a failed call leaves the previous values in place.
 */
package com.fenraria.common.models.dataSources

import android.util.Log

import com.fenraria.common.models.PaymentDetails
import com.fenraria.common.models.UserConfig
import com.fenraria.common.models.UserInfo
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.remove
import com.fenraria.common.utils.GJSharedSettings
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenraria.common.DynamicFeatures
import com.fenraria.common.GJEnvironment
import com.fenraria.common.models.AccountDeletionRequestModel
import com.fenraria.common.models.GJClaimData
import com.fenraria.common.network.extensions.safeIsSuccessful
import com.fenraria.common.network.responses.GJSessionResponse
import com.fenraria.common.services.GJPushNotificationTokenUseCase
import com.fenraria.common.useCase.GJSuspendableUseCase
import java.util.Date
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each clear helper removes one cached key through the GJMap remove extension, and logout relies
 * on these to drop the cached copies.
 */
private fun UserConfig.Companion.clear() = GJSharedSettings.userInfoSharedPreferences.remove(
    setOf(
        "UserConfig"
    )
)

private fun UserInfo.Companion.clear() = GJSharedSettings.userInfoSharedPreferences.remove(
    setOf(
        "UserInfo"
    )
)

private fun PaymentDetails.Companion.clear() = GJSharedSettings.userInfoSharedPreferences.remove(
    setOf(
        "PaymentDetails"
    )
)

/**
 * Each read helper parses the stored string into a GJMap and returns null when that map is empty,
 * so observers get null instead of a model built from nothing.
 */
private fun UserConfig.Companion.read() =
    GJMap(GJSharedSettings.userInfoSharedPreferences.getString("UserConfig", ""))
        .takeIf { it.isNotEmpty() }?.let {
            UserConfig(it)
        }

private fun UserInfo.Companion.read() =
    GJMap(GJSharedSettings.userInfoSharedPreferences.getString("UserInfo", ""))
        .takeIf { it.isNotEmpty() }?.let { UserInfo.from(it) }

private fun PaymentDetails.Companion.read() =
    GJMap(GJSharedSettings.userInfoSharedPreferences.getString("PaymentDetails", ""))
        .takeIf { it.isNotEmpty() }?.let { PaymentDetails(it) }

/**
 * The write helpers serialize through toMap.json and use commit, which blocks until the data is
 * written. refresh and handle call them inside Dispatchers.IO, which keeps that blocking off the
 * main thread.
 */
private fun UserInfo.write() =
    GJSharedSettings.userInfoSharedPreferences.edit().putString("UserInfo", this.toMap.json)
        .commit()

private fun UserConfig.write() =
    GJSharedSettings.userInfoSharedPreferences.edit().putString("UserConfig", this.toMap.json)
        .commit()

private fun PaymentDetails.write() =
    GJSharedSettings.userInfoSharedPreferences.edit().putString("PaymentDetails", this.toMap.json)
        .commit()

/**
 * Debug-level logging under the class name, used by handle when no context is available.
 */
fun GJUserInfoPreferencesDataSource.log(message: String) {
    Log.d("GJUserInfoPreferencesDataSource", "GJUserInfoPreferencesDataSource> $message")
}

/**
 * Each private MutableLiveData is exposed only through a read-only LiveData getter, so only this
 * class can post values.
 */
class GJUserInfoPreferencesDataSource : GJUserInfoDataSource {
    private val mUserInfoLiveData = MutableLiveData<UserInfo?>()
    public override val userInfoLiveData: LiveData<UserInfo?>
        get() = mUserInfoLiveData

    private val mUserConfigLiveData = MutableLiveData<UserConfig?>()
    public override val userConfigLiveData: LiveData<UserConfig?>
        get() = mUserConfigLiveData

    private val mUserPaymentDetailsLiveData = MutableLiveData<PaymentDetails?>()
    public override val userPaymentDetailsLiveData: LiveData<PaymentDetails?>
        get() = mUserPaymentDetailsLiveData

    private val mClaimDataLiveData = MutableLiveData<GJClaimData?>()
    public override val claimDataLiveData: LiveData<GJClaimData?>
        get() = mClaimDataLiveData

    private val mAccountDeletionRequestModel = MutableLiveData<AccountDeletionRequestModel?>()
    override val accountDeletionRequestModel: LiveData<AccountDeletionRequestModel?>
        get() = mAccountDeletionRequestModel

    /**
     * Load cached user related info, then refresh it.
     */
    override suspend fun prepareWith(context: Context): Unit = withContext(Dispatchers.IO) {
        // postValue is needed because this runs on an IO thread. Values are delivered later on the
        // main thread, and observers see only the last value posted before delivery.
        mUserInfoLiveData.postValue(UserInfo.read())
        mUserConfigLiveData.postValue(UserConfig.read())
        mUserPaymentDetailsLiveData.postValue(PaymentDetails.read())
        // The safe cast turns anything that is not a GJClaimData into null.
        mClaimDataLiveData.postValue(GJClaimData.read() as? GJClaimData)

        // Runs after the cached values are posted, so observers get cached data first and fresh
        // data afterwards.
        refresh()

        // Profile verification runs only when the dynamic feature supplies a use case; a null use
        // case skips it.
        DynamicFeatures.InstalledOnlyApp.UseCase.GJVerifyUserProfileUseCase.suspendableUseCase?.execute(context)
    }

    /**
     * Refresh user related info.
     */
    override suspend fun refresh(): Unit = withContext(Dispatchers.IO) {
        // runCatching turns any exception from the call into null, so a failed request leaves the
        // existing LiveData and cache untouched.
        val userInfoResponse = GJEnvironment.userService.runCatching {
            userInfo()
        }.getOrNull()

        // State changes only when the response has a body; a response without one changes nothing.
        userInfoResponse?.body()?.let { resp ->
            mUserConfigLiveData.postValue(resp.userConfig)
            mUserInfoLiveData.postValue(resp.userInfo)
            mAccountDeletionRequestModel.postValue(resp.accountDeletionRequestModel)
            // userConfig is written every time, while userInfo is written only when present. The
            // account-deletion request is posted but never cached.
            resp.userConfig.write()
            resp.userInfo?.write()
            // The newsletter status is stored only when the response carries one, so a missing
            // field keeps the previous setting.
            resp.newsletterStatus?.let { newsletterStatus ->
                GJSharedSettings.newsletterStatus = newsletterStatus
            }
        }

        val paymentAccountTypeResponse = GJEnvironment.userService.runCatching {
            paymentAccountType()
        }.getOrNull()
        // Payment details change only on a successful response. A successful response whose body
        // or paymentDetails is null posts null and removes the "PaymentDetails" key.
        if (paymentAccountTypeResponse.safeIsSuccessful) {
            paymentAccountTypeResponse?.body()?.paymentDetails.also { paymentDetail ->
                mUserPaymentDetailsLiveData.postValue(paymentDetail)
                if (paymentDetail == null) {
                    PaymentDetails.clear()
                } else {
                    paymentDetail.write()
                }
            }
        }

        // Claim data is updated only when claimData is non-null. A null value keeps the old
        // LiveData value and cache, unlike payment details.
        GJEnvironment.userService.runCatching {
            claimData()
        }.getOrNull()?.body()?.let { resp ->
            resp.claimData?.also { data ->
                mClaimDataLiveData.postValue(data)
                data.write()
            }
        }
    }

    /**
     * Cache session response on success login.
     */
    override suspend fun handle(sessionResponse: GJSessionResponse?): Boolean = withContext(Dispatchers.IO) {
        // A null response fails at once, before any state changes.
        sessionResponse ?: return@withContext false
        // Without a context from contextGetter the response is rejected and nothing is posted or
        // cached, so contextGetter must be set before a login response arrives.
        val context = contextGetter?.invoke() ?: run {
            log(
                "A context is required to handle the session response. FAIL."
            )
            return@withContext false
        }

        // The push notification token use case runs before any user state is posted.
        val useCase = GJPushNotificationTokenUseCase()
        useCase.execute(context)

        // Null userConfig or userInfo values from the response are posted as null, but the cache
        // is overwritten only for non-null values, so a stale cached copy can remain.
        mUserConfigLiveData.postValue(sessionResponse.userConfig)
        mUserInfoLiveData.postValue(sessionResponse.userInfo)
        mAccountDeletionRequestModel.postValue(sessionResponse.accountDeletionRequestModel)
        sessionResponse.newsletterStatus?.let { newsletterStatus ->
            GJSharedSettings.newsletterStatus = newsletterStatus
        }
        // Records the current time as the moment of the last login.
        GJSharedSettings.lastLoginMade = Date()
        sessionResponse.userConfig?.write()
        sessionResponse.userInfo?.write()
        return@withContext true
    }

    /**
     * Use case to reset the payment account type.
     */
    override val resetPaymentAccountUseCase: GJSuspendableUseCase = object : GJSuspendableUseCase() {
        // The flag starts true and reflects only the latest execute call. It becomes false when
        // the request throws or returns a non-success response.
        private var mIsSuccessful: Boolean = true
        override val isSuccessful: Boolean
            get() = mIsSuccessful

        override val preferredDispatcher: CoroutineDispatcher get() = Dispatchers.IO

        // preferredDispatcher is IO, so the network call runs off the main thread.
        override suspend fun execute(context: Context?) = withContext(this.preferredDispatcher) {
            val paymentAccountTypeResponse = GJEnvironment.userService.runCatching {
                resetPaymentAccountType()
            }.getOrNull()
            // The outcome is only kept in isSuccessful, so callers read it after execute returns.
            // Payment details are not refreshed here.
            mIsSuccessful = paymentAccountTypeResponse?.isSuccessful ?: false
            return@withContext
        }
    }

    /**
     * Use case to logout.
     */
    override val logoutUseCase: GJSuspendableUseCase
        get() = object : GJSuspendableUseCase() {
            // The getter builds a new use case object on every access, so each instance has its
            // own flag, and execute never sets it to false.
            private var mIsSuccessful: Boolean = true
            override val isSuccessful: Boolean
                get() = mIsSuccessful

            @Suppress("RedundantSuspendModifier")
            override suspend fun execute(context: Context?) = withContext(Dispatchers.Default) {
                // Nulls are posted to every LiveData first, then the cached keys are removed, all
                // on Dispatchers.Default.
                mUserInfoLiveData.postValue(null)
                mUserConfigLiveData.postValue(null)
                mUserPaymentDetailsLiveData.postValue(null)
                mClaimDataLiveData.postValue(null)
                mAccountDeletionRequestModel.postValue(null)
                PaymentDetails.clear()
                UserInfo.clear()
                UserConfig.clear()
                GJClaimData.clear()
            }
        }
    /**
     * Stays null until assigned, and handle fails while it is null.
     */
    override var contextGetter: (() -> Context?)? = null
}
