/*
 * Keeps app-wide settings in two private SharedPreferences files and exposes some of them as
 * LiveData for observers. prepareWith must run before any other member is used, because it assigns
 * the lateinit preference handles and builds every LiveData field. Plain properties read straight
 * from the SHARED_SETTINGS file and their setters write back with apply without touching the
 * LiveData fields directly. Logout clears both files, leaving only the first-opening flag, stored
 * as false.
 */
package com.fenraria.common.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.fenraria.common.adapters.GJSelectableCouponAdapter
import com.fenraria.common.models.GJAppVersion
import com.fenraria.common.models.GJNewsletterStatus
import com.fenraria.common.models.GJUserCredentials
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.useCase.GJSuspendableUseCase
import com.fenraria.common.utils.interfaces.GJLogoutUseCaseEmitter
import com.fenraria.common.utils.interfaces.GJPreparable
import com.fenraria.common.utils.liveData.GJSharedPreferenceBooleanLiveData
import com.fenraria.common.utils.liveData.GJSharedPreferenceIntMutableLiveData
import com.fenraria.common.utils.liveData.GJSharedPreferenceLiveData
import com.fenraria.common.utils.liveData.GJSharedPreferenceStringMutableLiveData
import com.fenraria.common.utils.liveData.booleanLiveData
import com.fenraria.common.utils.liveData.intMutableLiveData
import com.fenraria.common.utils.liveData.stringLiveData
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object GJSharedSettings : GJPreparable, GJLogoutUseCaseEmitter {
    /**
     * Backs every setting here except the user info file; reading it before prepareWith throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sharedPreferences: SharedPreferences

    lateinit var couponItemViewsLayoutLiveData: LiveData<GJSelectableCouponAdapter.Companion.Type>

    /**
     * These LiveData fields stay null until prepareWith assigns them, and the private setters mean
     * only this object can replace them, so callers must handle null.
     */
    var selectedShopIdLiveData: GJSharedPreferenceIntMutableLiveData? = null
        private set
    var selectedECommerceIdLiveData: GJSharedPreferenceStringMutableLiveData? = null
        private set
    var OCRFeaturesEnabledBooleanLiveData: GJSharedPreferenceBooleanLiveData? = null
        private set
    var hiddenFeaturesEnabledBooleanLiveData: GJSharedPreferenceBooleanLiveData? = null
        private set
    var newsletterStatusLiveData: MutableLiveData<GJNewsletterStatus>? = null
        private set

    private const val kSharedSettings = "SHARED_SETTINGS"
    /**
     * The only write to this file shown here is the clear during logout.
     */
    lateinit var userInfoSharedPreferences: SharedPreferences
    private const val kUserInfo = "UserInfo"
    private const val kIsFirstAppOpening = "kIsFirstAppOpening"
    private const val kLastAppVersionNotified = "kLastAppVersionNotified"
    private const val kLastLoginMade = "kLastLoginMade"
    private const val kLastLoginRequestedTime = "kLastLoginRequestedTime"
    private const val kShowCameraTutorial = "SHOW_CAMERA_TUTORIAL_KEY"

    private const val kSelectedShopIdKey = "selected_shop_id"
    private const val kSelectedECommerceIdKey = "selected_ecommerce_id"
    private const val kViewTypeKey = "VIEW_TYPE_KEY"
    private const val kOCRFeaturesEnabled = "OCRFeaturesEnabled"
    private const val kHiddenFeatureEnabled = "HiddenFeatureEnabled"
    private const val kNewsletterStatus = "NEWSLETTER_STATUS_KEY_NEW"
    private const val HINT_TYPE_CART_KEY = "HINT_TYPE_CART_KEY"
    private const val HINT_TYPE_CASHBACK_KEY = "HINT_TYPE_CASHBACK_KEY"
    private const val kNearMeShopsGroup = "kNearMeShopsGroup"

    /**
     * Stored in the persistent file like the rest, so the count survives process restarts; the
     * clear in logout is what resets it here.
     */
    private const val kNumberOfClaimsDoneOnThisSession = "kNumberOfClaimsDoneOnThisSession"

    /**
     * Defaults to true, so the tutorial is shown until hideCameraTutorial stores false.
     */
    val shouldShowCameraTutorial: Boolean get() = sharedPreferences.getBoolean(kShowCameraTutorial, true)

    val numberOfClaimsDoneOnThisSession: Int get() = sharedPreferences.getInt(kNumberOfClaimsDoneOnThisSession, 0)

   /**
    * Reads the current count (0 when the key is absent) and stores one more, e.g. 2 becomes 3;
    * apply updates the in-memory map at once, so the getter returns 3 right away.
    */
   fun increaseNumberOfClaimsDoneOnThisSession() {
        sharedPreferences.edit()
            .putInt(kNumberOfClaimsDoneOnThisSession, numberOfClaimsDoneOnThisSession + 1)
            .apply()
    }

    /**
     * The setter writes only the preference. The getter reads the preference as well, so it shows
     * the new value at once, with or without an observer on the mediator.
     */
    var newsletterStatus: GJNewsletterStatus
        get() = GJNewsletterStatus.fromString(sharedPreferences.getString(kNewsletterStatus, null))
        set(value) {
            sharedPreferences.edit()
                .putString(kNewsletterStatus, value.rawValue)
                .apply()
        }

    override fun prepareWith(context: Context) {
        // The preference handles are assigned first because every LiveData built below is
        // constructed over sharedPreferences.
        this.sharedPreferences = context.getSharedPreferences(kSharedSettings, Context.MODE_PRIVATE)
        userInfoSharedPreferences = context.getSharedPreferences(kUserInfo, Context.MODE_PRIVATE)

        val initialValue = GJSelectableCouponAdapter.Companion.Type.defaultViewType

        // Anonymous subclass maps the stored int to a Type through Type.from, passing
        // defaultViewType's rawValue as the fallback when the key is missing.
        this.couponItemViewsLayoutLiveData = object: GJSharedPreferenceLiveData<GJSelectableCouponAdapter.Companion.Type>(sharedPreferences, kViewTypeKey, initialValue) {
            override fun getValueFromPreferences(
                sharedPreferences: SharedPreferences,
                key: String,
                defValue: GJSelectableCouponAdapter.Companion.Type
            ): GJSelectableCouponAdapter.Companion.Type {
                return GJSelectableCouponAdapter.Companion.Type.from(sharedPreferences.getInt(key, defValue.rawValue))
            }

        }
        // The second arguments are the values returned when the keys are absent: -1 for the shop
        // id, "" for the e-commerce id, false for both feature flags.
        this.selectedShopIdLiveData = sharedPreferences.intMutableLiveData(kSelectedShopIdKey, -1)
        this.selectedECommerceIdLiveData = sharedPreferences.stringLiveData(kSelectedECommerceIdKey, "")
        this.OCRFeaturesEnabledBooleanLiveData = sharedPreferences.booleanLiveData(kOCRFeaturesEnabled, false)
        this.hiddenFeaturesEnabledBooleanLiveData = sharedPreferences.booleanLiveData(kHiddenFeatureEnabled, false)
        // The mediator turns the raw string source into a GJNewsletterStatus. A MediatorLiveData
        // only listens to its sources while it has active observers, so its value can be null
        // until someone observes it.
        this.newsletterStatusLiveData = MediatorLiveData<GJNewsletterStatus>().apply {
            val initValue  = GJNewsletterStatus.default.rawValue
            val rawNewsletterStatusLiveDataIntermediate = GJSharedPreferenceStringMutableLiveData(sharedPreferences, kNewsletterStatus, initValue)
            this.addSource(rawNewsletterStatusLiveDataIntermediate) {
                this.value = GJNewsletterStatus.fromString(it)
            }
        }

        // Comparing isValid with true makes a null current credentials object log as NOT valid.
        Log.d("GJUserCredentials","The current GJUserCredentials object is" +  ( if (GJUserCredentials.current?.isValid == true) " " else " NOT ") + "valid!." )
    }

    /**
     * One shared instance, also returned by logoutUseCase, so the isSuccessful flag belongs to
     * that single object.
     */
    val suspendableLogoutUseCase: GJSuspendableUseCase = object : GJSuspendableUseCase() {

        private var mIsSuccessful = false

        override suspend fun execute(context: Context?) {
            withContext(Dispatchers.Default) {
                // An Editor applies clear before its puts regardless of call order, so the
                // first-opening flag survives and reads false afterwards instead of its default
                // true.
                sharedPreferences.edit()
                    .clear()
                    .putBoolean(kIsFirstAppOpening, false) // the first-opening flag stays off after logout
                    .apply()
                userInfoSharedPreferences.edit()
                    .clear()
                    .apply()

                // Set only after both editors have been applied and never set back to false, so
                // later reads stay true.
                mIsSuccessful = true
            }

        }

        override val isSuccessful: Boolean get() = mIsSuccessful

    }



    override val logoutUseCase: GJSuspendableUseCase get() {
        return suspendableLogoutUseCase
    }

    fun hideCameraTutorial() {
        sharedPreferences.edit().putBoolean(kShowCameraTutorial, false).apply()
    }

    var isFirstAppOpening: Boolean
        get() = sharedPreferences.getBoolean(kIsFirstAppOpening, true)
        set(value) {
            sharedPreferences.edit()
                .putBoolean(kIsFirstAppOpening, value)
                .apply()
        }

    var lastAppVersionNotified: GJAppVersion?
        get() = sharedPreferences.getString(kLastAppVersionNotified, "")?.let {
            GJAppVersion.fromString(
                it
            )
        }
        set(value) {
            // A null version makes putString remove the key, so the next read falls back to "".
            sharedPreferences.edit()
                .putString(kLastAppVersionNotified, value?.stringValue)
                .apply()
        }

    /**
     * Stored as epoch milliseconds from Date.time; a missing key is read as 0 before conversion.
     */
    var lastLoginMade: Date
        get() = sharedPreferences.getLong(kLastLoginMade, 0).getToDate()
        set(value) {
            sharedPreferences.edit().putLong(kLastLoginMade, value.time).apply()
        }

    var lastLoginRequestedTime: Date?
        get() {
            val timeSinceEpoch = sharedPreferences.getLong(kLastLoginRequestedTime, 0)
            // Zero marks absence, so an unset or removed key returns null rather than a Date.
            return if (timeSinceEpoch.toInt() == 0) null else timeSinceEpoch.getToDate()
        }
        set(value) {
            // Removing the key, not writing 0, is what makes the getter fall back to 0 and return
            // null.
            if (value == null) {
               sharedPreferences.edit().remove(kLastLoginRequestedTime).apply()
            }
            else {
                sharedPreferences.edit().putLong(kLastLoginRequestedTime, value.time).apply()
            }

        }

    var nearMeShopsGroup: GJMap
        get() {
            // A missing key passes "" to the GJMap constructor; the setter stores the map's json
            // string under the same key.
            val gjMap = GJMap(sharedPreferences.getString(kNearMeShopsGroup, ""))
            return gjMap

        }
        set(value) {
            sharedPreferences.edit().putString(kNearMeShopsGroup, value.json).apply()
        }

    /**
     * Unlike newsletterStatus, the getter reads the LiveData's current value rather than the
     * preference, falling back to defaultViewType when that value is null; the setter writes only
     * the preference.
     */
    var couponItemViewsLayout: GJSelectableCouponAdapter.Companion.Type
        get() = couponItemViewsLayoutLiveData.value ?: GJSelectableCouponAdapter.Companion.Type.defaultViewType
        set(value) {
            sharedPreferences.edit()
                .putInt(kViewTypeKey, value.rawValue)
                .apply()
        }


    fun shouldShowHintOnCart(): Boolean {
        return shouldShowHint(HINT_TYPE_CART_KEY)
    }

    fun hideHintOnCart() {
        updateHint(HINT_TYPE_CART_KEY, false)
    }

    fun shouldShowHintOnCashback(): Boolean {
        return shouldShowHint(HINT_TYPE_CASHBACK_KEY)
    }

    fun hideHintOnCashback() {
        updateHint(HINT_TYPE_CASHBACK_KEY, false)
    }

    /**
     * Hints default to true, so each is shown until its hide method stores false; updateHint is
     * only ever called with false here.
     */
    private fun shouldShowHint(key: String): Boolean {
        return sharedPreferences.getBoolean(key, true)
    }

    private fun updateHint(key: String, value: Boolean) {
        sharedPreferences.edit()
            .putBoolean(key, value)
            .apply()
    }


}
