/*
 * Gathers profile-screen state (payment details, user info, user config, credentials, coupon
 * layout type and backend region) into MediatorLiveData fields fed from shared app-wide sources in
 * init. A screen calls wire with its lifecycle owner to attach observers to these mediators and to
 * the OCR and newsletter sources it reads directly. A local activation counter, raised by
 * increaseBackendRegionViewActivationCount, feeds into whether the backend region view is reported
 * as changeable. That result is recomputed and pushed to the screen each time the counter changes.
 */
package com.fenraria.profile_feature.activities.profile

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.fenraria.common.GJEnvironment
import com.fenraria.common.adapters.GJSelectableCouponAdapter
import com.fenraria.common.models.GJNewsletterStatus
import com.fenraria.common.models.GJUserCredentials
import com.fenraria.common.models.PaymentDetails
import com.fenraria.common.models.UserConfig
import com.fenraria.common.models.UserInfo
import com.fenraria.common.network.GJBaseUrls
import com.fenraria.common.network.getOrDefault
import com.fenraria.common.utils.GJSharedSettings
import com.fenraria.common.viewModels.addSourceAndForceCollectionFrom
import com.fenraria.common.viewModels.addSourceAndPostValueOnChangeFrom

class ViewModel : androidx.lifecycle.ViewModel() {

    /**
     * Public, unlike the other mediators, so callers can read or observe credentials outside wire.
     */
    val credentialsLiveData = MediatorLiveData<GJUserCredentials>()

    private var paymentDetailsLiveData = MediatorLiveData<PaymentDetails?>()

    private var userInfoLiveData = MediatorLiveData<UserInfo?>()

    private val userConfigLiveData = MediatorLiveData<UserConfig?>()

    private val itemViewsLayoutTypeLiveData = MediatorLiveData<GJSelectableCouponAdapter.Companion.Type>()

    private val currentBackendRegionLiveData = MediatorLiveData<GJBaseUrls.BackendRegion?>()

    /**
     * Starts at 0 and grows only through increaseBackendRegionViewActivationCount;
     * isCurrentBackendRegionChangeable compares it with 7.
     */
    private val backendRegionViewActivationCountLiveData = MutableLiveData(0)

    /**
     * Sources are attached here, so the mediators start forwarding values once they gain an active
     * observer in wire.
     */
    init {
        paymentDetailsLiveData.addSourceAndPostValueOnChangeFrom(GJEnvironment.userInfoDataSource.userPaymentDetailsLiveData)
        userInfoLiveData.addSourceAndForceCollectionFrom(GJEnvironment.userInfoDataSource.userInfoLiveData)
        credentialsLiveData.addSourceAndPostValueOnChangeFrom(GJUserCredentials.liveData)
        itemViewsLayoutTypeLiveData.addSourceAndPostValueOnChangeFrom(GJSharedSettings.couponItemViewsLayoutLiveData)
        currentBackendRegionLiveData.addSourceAndForceCollectionFrom(GJBaseUrls.currentBackendRegionLiveData)
        userConfigLiveData.addSourceAndForceCollectionFrom(GJEnvironment.userInfoDataSource.userConfigLiveData)
    }

    /**
     * False both when no payment details have arrived yet and when they are not valid.
     */
    val resetEnabled: Boolean
        get() = paymentDetails?.isValid ?: false

    /**
     * Returns the mediator's last value, which stays null until the mediator has received one.
     */
    val paymentDetails get() = paymentDetailsLiveData.value

    val userInfo get() = userInfoLiveData.value

    // Changeable when a non-default region is active, after more than 7 activations, or with OCR features enabled.
    fun isCurrentBackendRegionChangeable(): Boolean =
        currentBackendRegionLiveData.value.getOrDefault() != GJBaseUrls.BackendRegion.default
                || (backendRegionViewActivationCountLiveData.value ?: 0) > 7
                || GJSharedSettings.OCRFeaturesEnabledBooleanLiveData?.value == true

    override fun onCleared() {
        super.onCleared()

        // Detaching the sources stops the shared LiveData from feeding the mediators of a cleared
        // ViewModel.
        paymentDetailsLiveData.removeSource(GJEnvironment.userInfoDataSource.userPaymentDetailsLiveData)
        userInfoLiveData.removeSource(GJEnvironment.userInfoDataSource.userInfoLiveData)
        credentialsLiveData.removeSource(GJUserCredentials.liveData)
        currentBackendRegionLiveData.removeSource(GJBaseUrls.currentBackendRegionLiveData)
        userConfigLiveData.removeSource(GJBaseUrls.currentBackendRegionLiveData)
        userConfigLiveData.removeSource(GJEnvironment.userInfoDataSource.userConfigLiveData)
    }

    fun wire(
        lifecycleOwner: LifecycleOwner,
        onPaymentDetailsChangeObserver: Observer<PaymentDetails?>,
        onUserInfoChangeObserver: Observer<UserInfo?>,
        onUserCredentialChange: Observer<GJUserCredentials?>,
        onItemViewsLayoutTypeObserver: Observer<GJSelectableCouponAdapter.Companion.Type?>,
        onBackendRegionChangeObserver: Observer<GJBaseUrls.BackendRegion?>,
        backendRegionViewActivationVisibilityObserver: Observer<Boolean>,
        OCRFeaturesEnablerObserver: Observer<Boolean?>,
        onUserConfigChangeObserver: Observer<UserConfig?>,
        onNewsletterChangeObserver: Observer<GJNewsletterStatus>
    ) {
        paymentDetailsLiveData.observe(lifecycleOwner, onPaymentDetailsChangeObserver)
        userInfoLiveData.observe(lifecycleOwner, onUserInfoChangeObserver)
        userConfigLiveData.observe(lifecycleOwner, onUserConfigChangeObserver)
        credentialsLiveData.observe(lifecycleOwner, onUserCredentialChange)
        itemViewsLayoutTypeLiveData.observe(lifecycleOwner, onItemViewsLayoutTypeObserver)
        currentBackendRegionLiveData.observe(lifecycleOwner, onBackendRegionChangeObserver)
        // The counter's own value is ignored; each change re-evaluates all three conditions, so
        // going from 7 to 8 flips the reported visibility to true. The initial 0 is also delivered
        // once the owner is started.
        backendRegionViewActivationCountLiveData.observe(lifecycleOwner) {
            backendRegionViewActivationVisibilityObserver.onChanged(isCurrentBackendRegionChangeable())
        }
        // These sources are nullable; when one is null its observer is never attached and never
        // called.
        GJSharedSettings.OCRFeaturesEnabledBooleanLiveData?.observe(lifecycleOwner, OCRFeaturesEnablerObserver)
        GJEnvironment.configDataSource.newsletterStatusLiveData?.observe(lifecycleOwner, onNewsletterChangeObserver)
    }

    fun increaseBackendRegionViewActivationCount() {
        // Once the region is changeable the counter stops growing. With the other conditions
        // false, a call at 7 still passes and sets 8, after which every call returns here.
        if (isCurrentBackendRegionChangeable())
            return

        val counter = backendRegionViewActivationCountLiveData
        // Assigning value must happen on the main thread, and it notifies the observer registered
        // in wire.
        counter.value = (counter.value ?: 0) + 1
    }

}
