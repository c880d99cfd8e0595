/*
 * Sends analytics events and user properties to Firebase Analytics through one shared instance.
 * prepareWith must run first to create that instance; until then track and putCustomValue still
 * launch coroutines, but those do nothing because every call goes through a null-safe access. Each
 * call launches its own coroutine on the Default dispatcher, so callers return at once and
 * separate calls are not guaranteed to reach Firebase in the order they were made. The nested
 * Event, Param and Value objects hold the strings callers use as event names, property keys and
 * property values.
 */
package com.fenraria.common.tracking

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.useCase.GJSuspendableUseCase
import com.fenraria.common.utils.interfaces.GJPreparable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A Kotlin object, so a single instance holds the Firebase handle for the whole process and serves
 * both the preparation step and the EventTracker calls.
 */
object GJEventsManager : GJPreparable, EventTracker{


    /**
     * Stays null until prepareWith runs; internal, so other code in the same module can read or
     * replace it.
     */
    internal var firebaseAnalyticsInstance: FirebaseAnalytics? = null


	/**
	 * Stores the application context's instance rather than one tied to the passed context, so an
	 * Activity passed here is not kept alive; calling it again just replaces the stored instance.
	 */
	override fun prepareWith(context:Context) {
        firebaseAnalyticsInstance = FirebaseAnalytics.getInstance(context.applicationContext)
    }

    /**
     * Spaces and dots are stripped from the name, so "Open app" is logged as "Openapp" and
     * "Locked Coupon Reg." as "LockedCouponReg".
     */
    override fun track(name: String, properties: GJMap?) {
        // Runs off the calling thread; properties are turned into a Bundle through asBundle, and a
        // null map passes null, so the event is logged without parameters.
        CoroutineScope(Dispatchers.Default).launch {
            // Firebase event names may not contain spaces or dots
            firebaseAnalyticsInstance?.logEvent(name.replace(" ", "").replace(".", ""), properties?.asBundle)
        }
    }

    override fun putCustomValue(key: String, value: String) {
        // Sets a Firebase user property that is attached to later events; like track, it is
        // silently dropped if prepareWith has not run.
        CoroutineScope(Dispatchers.Default).launch {
            firebaseAnalyticsInstance?.setUserProperty(key, value)
        }
    }

    /**
     * A getter, so every read builds a new use case; its execute does no work and isSuccessful is
     * always true, so logout never fails because of this tracker.
     */
    override val logoutUseCase: GJSuspendableUseCase
        get() = object : GJSuspendableUseCase() {
            override suspend fun execute(context: Context?) {
                // Nothing to clear on logout
                withContext(Dispatchers.Default) {}
            }

            override val isSuccessful: Boolean
                get() = true
        }

    /**
     * Does nothing: properties passed here are discarded, so any base values must be sent with
     * each event or through putCustomValue.
     */
    override fun setUp(properties: GJMap) {
    }

    /**
     * Human-readable event names. Callers pass these to track, which strips their spaces and dots
     * before logging.
     */
    object Event {
        /**
         * Contains no spaces or dots, so track logs it unchanged.
         */
        const val FBSDKAppEventNameCompletedRegistration = "fb_mobile_complete_registration"
		
        /**
         * Names with spaces lose them when tracked, for example "Contact us" is logged as
         * "Contactus" and "Receipt accepted" as "Receiptaccepted".
         */
        const val EventContactUs = "Contact us"
        const val EventCoupon = "Coupon"
        const val EventCouponGallery = "Coupon Gallery"
        const val EventCouponPreferences = "Coupon Preferences"
        const val EventFAQ = "FAQs"
        const val EventInstall = "Install"
        const val EventInviteFriends = "Invite Friends"
        const val EventLockedCouponReg = "Locked Coupon Reg."
        const val EventLogin = "Login"
        const val EventLogout = "Logout"
        const val EventMenu = "Menu"
        const val EventOnlineShopping = "Online Shopping"
        const val EventOpenApp = "Open app"
        const val EventCloseApp = "Close app"
        /**
         * GJUserAnalyticRequest compares event names against this one and adds an upsert flag only
         * for it.
         */
        const val AppBackToForeground = "LAST_BROUGHT_BACK_TO_FOREGROUND"
        const val EventProfile = "Profile"
        const val EventPromoCodes = "Promo Codes"
        const val EventAddPaymentInfo = "Add Payment Info"
        const val EventReceipt = "Receipt"
        const val EventReceiptAccepted = "Receipt accepted"
        const val EventRegistration = "Registration"
        const val EventSearch = "Search"
        const val EventTutorial = "Tutorial"
        const val EventCashback = "Cashback"
    }

    /**
     * Property keys; track strips spaces and dots only from the event name, so keys with spaces,
     * such as EventParamPreferencesChanged, reach Firebase exactly as written.
     */
    object Param {
        const val FBSDKAppEventParameterNameRegistrationMethod = "fb_registration_method"
        /**
         * Same string that withCouponPreferencesCSVString uses as its key, though that function
         * writes the literal instead of this constant.
         */
        const val EventParamPreferences = "Preferences"
        const val EventParamViewedSubmittedReceipt = "Viewed_submitted_receipt"
        const val EventParamCouponsLayout = "Coupons_Layout"
        const val EventParamLabel = "Label"
        const val EventParamSource = "Source"
        const val EventParamLockedCoupon = "Locked_Coupon"
        const val EventParamSubmit = "Submit"
        const val EventParamViewedScreenFrom = "Viewed_screen_from"
        const val EventParamLoginPreferences = "Login_Preferences"
        const val EventParamMethod = "Method"
        const val EventAvailableShops = "Available_Shops"
        const val EventParamPreferencesChanged = "Preferences changed"
        const val EventParamOrderID = "Order_ID"
        const val EventParamCampaignID = "Campaign_ID"
        const val EventParamProductID = "Product_ID"
        const val EventParamShopID = "Shop_ID"
        const val EventParamSendsEnquiry = "Sends_enquiry"
        const val EventParamResponse = "Response"
        const val EventParamSourceURL = "Source_URL"
        const val EventParamSupermarket = "Supermarket"
        const val EventParamClaim = "Claim"
        const val EventParamProductName = "Product_Name"
        const val EventParamProductKind = "Product_Kind"
        const val EventParamPhotos = "Photos"
        const val EventParamDetails = "Details"
        const val EventParamCouponID = "Coupon_ID"
        const val EventParamAdd = "Add"
        const val EventParamBasket = "Basket"
        const val EventParamQuery = "Query"
        const val EventParamKillTimestamp = "Kill_timestamp"
        const val EventParamValue = "Value"
		
    }

    /**
     * Property values; they travel inside the GJMap unchanged, spaces included.
     */
    object Value {
		
        const val EventValuePartiallyAccepted = "Partially accepted"
        const val EventValueAccepted = "Accepted"
        const val EventValueFromIcon = "From icon"
        const val EventValueFacebook = "Facebook"
        const val EventValueEmail = "Email"
        const val EventValuePaypal = "Paypal"
        const val EventValueBankAccount = "Bank account"
        const val EventValueList = "List"
        const val EventValueGrid = "Grid"
        const val EventValueSelectedCoupon = "Selected coupon"
        const val EventValueDeselectedCoupon = "Deselected coupon"
        const val EventValueRemovedCoupon = "Removed coupon"
        const val EventValueOptIn = "Opt in"
        const val EventValueOptOut = "Opt out"
        const val EventValueTapped = "Tapped"
        const val EventValueIcon = "Icon"
        const val EventValueQuit = "Quit"
        const val EventValueInterrupted = "Interrupted"
        const val EventValueYes = "Yes"
        const val EventValueNo = "No"
        const val EventValueAll = "All"
        const val EventValueRejected = "Rejected"
        const val EventValueKill = "Kill"
        const val EventValuePushNotification = "Push notification"
        const val EventValueFromKilled = "From killed"
        const val EventValueFromBackground = "From background"
        const val EventValueClose = "Close"
        const val EventValueCreateNewBonusCard = "Create new bonus card"
        const val EventValueConnectBonusCard = "Connect bonus card"
        const val EventValueFromPushNotification = "From push notification"
		
    }
}
