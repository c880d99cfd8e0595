/*
 * Runs the home screen: it finds the views, attaches their callbacks, feeds ViewModel updates into
 * the shop, coupon, cart, banner and status layouts, and routes taps to other activities or use
 * cases. In onCreate the order is: collect views, set up callbacks, import a cart passed in the
 * extras, wire the observers, then reload data. Each credentials update runs prepareFor. That
 * either creates a restricted user or starts the preparation use cases, then handles the launch
 * extras and any pending deep-link campaign. Every coupon display goes through the
 * couponDetailsLayoutWith overloads, and the last one retries until the grid is ready. Handled
 * intent extras are removed so they are processed only once.
 */
package com.fenraria.greenjinncoupons.activities.main

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.ViewModelProvider
import coil.Coil
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.fenraria.common.DeepLinks
import com.fenraria.common.DynamicFeatures
import com.fenraria.common.GJEnvironment
import com.fenraria.common.activities.GJBottomNavigationBaseActivity
import com.fenraria.common.activities.GJMainBottomSheetLayout
import com.fenraria.common.activities.clearAllNotifications
import com.fenraria.common.activities.startOn
import com.fenraria.common.activities.startWithFinishOnSuccessRequestCode
import com.fenraria.common.activities.withNoAnimationFlag
import com.fenraria.common.activities.bannerWebView.BannerWebViewActivity
import com.fenraria.common.activities.inApp.GJInAppActivity
import com.fenraria.common.activities.inApp.IntentBuilder
import com.fenraria.common.activities.nearme.GJNearMeActivity
import com.fenraria.common.activities.storesMap.GJStoresMapActivity
import com.fenraria.common.components.GJLayout
import com.fenraria.common.components.setVisibleWhen
import com.fenraria.common.layouts.GJAlertRichView
import com.fenraria.common.layouts.GJBannersContainerLayout
import com.fenraria.common.layouts.GJCouponsGridLayout
import com.fenraria.common.models.GJNewsletterStatus
import com.fenraria.common.models.GJUserCredentials
import com.fenraria.common.models.bannerModels.GJBannerModel
import com.fenraria.common.models.common.GJMoneyAmount
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.asSingleton
import com.fenraria.common.models.couponPreferences.GJCouponPreference
import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.models.coupons.GJCouponJoinedId
import com.fenraria.common.models.coupons.GJSelectableCoupon
import com.fenraria.common.models.coupons.getCoupon
import com.fenraria.common.models.coupons.suspendableCouponFor
import com.fenraria.common.models.coupons.totalDiscountValue
import com.fenraria.common.models.coupons.withCouponId
import com.fenraria.common.models.coupons.useCases.GJLoadCouponsUseCase
import com.fenraria.common.models.dataSources.cart.GJCart
import com.fenraria.common.models.dataSources.cart.toggleSelectionFor
import com.fenraria.common.models.dataSources.cart.write
import com.fenraria.common.models.faq.GJLoadFAQsUseCase
import com.fenraria.common.models.notifications.GJNotification
import com.fenraria.common.models.notifications.Type
import com.fenraria.common.models.notifications.useCases.GJPushNotificationFeedbackAction
import com.fenraria.common.models.notifications.useCases.GJPushNotificationFeedbackUseCase
import com.fenraria.common.models.receipts.useCases.GJPrepareUseCase
import com.fenraria.common.models.shops.GJSelectableShop
import com.fenraria.common.models.shops.GJShop
import com.fenraria.common.models.shops.filterMainShops
import com.fenraria.common.models.shops.filterOthersShops
import com.fenraria.common.models.shops.higherPriority
import com.fenraria.common.models.shops.useCases.GJSelectShopUseCase
import com.fenraria.common.models.stores.LoadStoresUseCase
import com.fenraria.common.network.GJNetwork
import com.fenraria.common.network.extensions.open
import com.fenraria.common.network.extensions.toAndroidURIOrNull
import com.fenraria.common.network.extensions.toURLOrNull
import com.fenraria.common.services.GJPushNotificationTokenUseCase
import com.fenraria.common.tracking.GJEventsManager
import com.fenraria.common.useCase.GJActivateCampaignForUserUseCase
import com.fenraria.common.useCase.GJCheckVersionUseCase
import com.fenraria.common.useCase.GJCouponSharingUseCase
import com.fenraria.common.useCase.GJScheduleUpdatesUseCase
import com.fenraria.common.useCase.GJUseCase
import com.fenraria.common.useCase.executeAllUseCasesAsync
import com.fenraria.common.useCase.pullToRefresh.GJPullToRefreshUseCase
import com.fenraria.common.useCase.restrictedUsersHandling.GJCreateRestrictedUserUseCase
import com.fenraria.common.utils.GJSharedSettings
import com.fenraria.common.utils.PulsatorLayout
import com.fenraria.common.utils.interfaces.GJAsyncPreparable
import com.fenraria.common.utils.pmap
import com.fenraria.common.utils.retryCatching
import com.fenraria.common.utils.getToDate
import com.fenraria.common.utils.getToLocalDate
import com.fenraria.common.utils.toTriple
import com.fenraria.common.viewModels.GJInAppViewModel
import com.fenraria.greenjinncoupons.R
import com.fenraria.greenjinncoupons.activities.main.layouts.GJInfoStatusBarLayout
import com.fenraria.greenjinncoupons.activities.main.layouts.GJNoOthersShopsAvailableLayoutLayout
import com.fenraria.greenjinncoupons.activities.main.layouts.GJShopsHorizontalLayout
import com.fenraria.greenjinncoupons.activities.main.layouts.GJShopsVerticalLayout

import java.util.Calendar
import java.util.Date
import java.util.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Home tab of the bottom navigation. It supplies the layout, the navigation view id and its own
 * menu item id to the base class, and overrides the menu callbacks to open the other tabs.
 */
class GJMainActivity : GJBottomNavigationBaseActivity() {

    companion object {

        /**
         * Chosen once per process, because the companion is initialised once; nextInt(9999) gives
         * a value from 0 to 9998. onActivityResult compares the result code, not the request code,
         * against it. The returned Intent must then carry the coupon id under kCouponToShow.
         */
        val kShowCouponResultCode: Int = Random().nextInt(9999)

        /**
         * Extra key read in two forms: as an Int coupon id from a result Intent in
         * onActivityResult, and as a GJCouponJoinedId string from the launch intent in
         * showAccessoryActivitiesIfNeeded.
         */
        const val kCouponToShow: String = "kCouponToShow"
    }

    /**
     * Assigned in onCreate only after all setup calls. The callbacks installed before then may
     * read it only when they run later. A read before that assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var viewModel: ViewModel

    override val layoutId: Int?
        get() = R.layout.activity_main

    override val navigationViewIdRes: Int
        get() = R.id.bottom_navigation_view

    override val navigationMenuItemId: Int
        get() = R.id.menu_item_home

    /**
     * Holds the coupon details panel. Its back handling takes priority in onBackPressed, and the
     * permission, low-memory and reload paths all reach the details layout through it.
     */
    internal lateinit var bottomSheetLayout: GJMainBottomSheetLayout
    private lateinit var pulsatorLayout: PulsatorLayout
    private lateinit var shopsHorizontalLayout: GJShopsHorizontalLayout
    private lateinit var shopsVerticalLayout: GJShopsVerticalLayout
    private lateinit var shopsVerticalLayoutContainer: GJLayout
    private lateinit var selectedShopCouponsTotalValueTextView: TextView
    private lateinit var bannersContainerLayout: GJBannersContainerLayout
    private lateinit var infoStatusBar: GJInfoStatusBarLayout
    private lateinit var noOthersShopsAvailableLayout: GJNoOthersShopsAvailableLayoutLayout
    /**
     * Lazy, so newUniqueCode() runs once. The request in handlePermissions and the check in
     * onRequestPermissionsResult therefore see the same value.
     */
    private val locationPermissionRequestCode: Int by lazy { newUniqueCode() }
    /**
     * The list order matters: onBackPressed closes only the first of these layouts that is
     * visible.
     */
    private var layoutsThatCanBeClosedWithBackButton: List<GJLayout> = emptyList()
    /**
     * Nullable, and every use is a safe call, so without the view those calls do nothing. In
     * couponDetailsLayoutWith, `isReady == false` is false for a null grid, so a missing grid
     * counts as ready.
     */
    internal var couponsGridLayout: GJCouponsGridLayout? = null
    private lateinit var profileImageView: ImageView
    private lateinit var lineView: View

    /**
     * Installed as the others-shop tap handler when no other shop has valid coupons. It ignores
     * the shop argument and only shows the empty-state layout.
     */
    private val onNoOtherShopsBlock: (GJSelectableShop?) -> Unit = {
        noOthersShopsAvailableLayout.fadeInThenSetVisible()
    }
    private val onOtherShopsAvailableBlock: (GJSelectableShop?) -> Unit = {
        val topMargin = (toolbar?.height ?: 0) + shopsHorizontalLayout.height + lineView.height + navigationView.height
        shopsVerticalLayout.topMargin = topMargin
        shopsVerticalLayout.leftMargin = shopsHorizontalLayout.getRightestButtonLeftMargin()
        shopsVerticalLayout.render()
        shopsVerticalLayoutContainer.fadeInThenSetVisible()
        shopsVerticalLayout.fadeInThenSetVisible()
    }

    /**
     * Callback setup has to come before the ViewModel is wired, because the observers drive those
     * layouts as soon as they fire.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Advances the generated view ids counter
        repeat(1000) {
            ViewCompat.generateViewId()
        }

        // Runs after the id loop, so views created from here on get ids past the advanced counter.
        super.onCreate(savedInstanceState)

        // UI
        collectUIObjects()
        // The profile image and the pulsator around it share one condition. Both are hidden when
        // the Profile feature is not available.
        profileImageView.setVisibleWhen { DynamicFeatures.InstalledOnlyApp.Activities.Profile.isAvailable(this) }
        pulsatorLayout.setVisibleWhen { DynamicFeatures.InstalledOnlyApp.Activities.Profile.isAvailable(this) }
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        setupShopsRecyclerView()
        setupCouponDetailsLayout()
        setupCouponsGridLayout()
        setupBannerContainerLayout()
        setupInfoStatusBar()
        setupButtons()

        // Cart
        val cartObjectJson = intent?.extras?.getString(DynamicFeatures.kJSONCartFromInstantApp, null)
        // Only a non-empty cart is written. The extra is removed only in that case, so the JSON of
        // an empty cart stays in the intent.
        if (cartObjectJson != null) {
            val cart = GJCart(GJMap(cartObjectJson)).takeIf { !it.isEmpty() }
            if (cart != null) {
                cart.write()
                intent.removeExtra(DynamicFeatures.kJSONCartFromInstantApp)
            }
        }

        // Wiring
        viewModel = ViewModelProvider(this).get(ViewModel::class.java)
        // Must follow the viewModel assignment on the line above, because wire registers callbacks
        // that read viewModel.
        wireObservers()

        // Data
        reloadData()
        // Opens the tutorial at most once per install; see showTutorialActivity.
        showTutorialActivity()

        // Fire-and-forget coroutine on Dispatchers.Default, not tied to the activity lifecycle. It
        // sends an "opened" feedback for each recent status-bar notification, then clears all
        // notifications, registers the push token and checks the app version.
        CoroutineScope(Dispatchers.Default).launch {
            if (Build.VERSION.SDK_INT >= 26) {
                val notificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager?
                val activeNotifications =
                    notificationManager?.activeNotifications
                activeNotifications
                        ?.forEach { statusBarNotification ->
                            val oneHourAgo =
                                Date(Calendar.getInstance().timeInMillis - (1000L * 60L * 10L)).getToLocalDate()
                            val statusBarNotificationPosted =
                                statusBarNotification.postTime.getToDate().getToLocalDate()

                            val happenedInTheLastHour = statusBarNotificationPosted!! >= oneHourAgo
                            if (happenedInTheLastHour) {
                                // The notification payload is rebuilt from the extras of the
                                // posted notification, so each feedback carries that
                                // notification's own data.
                                val notification = GJNotification.from(statusBarNotification.notification.extras)
                                GJPushNotificationFeedbackUseCase(notification, GJPushNotificationFeedbackAction.opened).execute(this@GJMainActivity)
                            }
                        }
            }

            // Comes after the loop, so the active notifications have been read and reported before
            // they are cleared.
            clearAllNotifications()
            GJPushNotificationTokenUseCase().execute(this@GJMainActivity)
            GJCheckVersionUseCase().execute(this@GJMainActivity)
        }
    }

    /**
     * Back handling takes three steps: the bottom sheet may consume the press; otherwise the first
     * visible closable layout fades out; only when none is visible does the default behaviour run.
     */
    override fun onBackPressed() {
        if (bottomSheetLayout.onBackPressed()) {
            return
        }

        val layoutToClose =
            layoutsThatCanBeClosedWithBackButton.firstOrNull {
                it.visibility == View.VISIBLE
            }
        if (layoutToClose == null) {
            super.onBackPressed()
            return
        }

        layoutToClose.fadeOutThenSetGone()
    }

    /**
     * Runs on every resume. The credentials value may still be null on the first resume; then
     * activation returns false, and prepareFor tries again once credentials arrive.
     */
    override fun onResume() {
        super.onResume()

        mainScope.launch {
            DeepLinks.prepareWith(this@GJMainActivity)
            activateCampaignForCurrentCredentialsObjectIfItIsValid(viewModel.credentialsLiveData.value)
        }
    }

    /**
     * Returns true only when it opened Near Me or displayed a coupon. Null or invalid credentials,
     * or no pending shared URL, return false at once. The campaign use case is run with the URL
     * part. The result coupon is kept only if it has a joinedId and DeepLinks allows displaying it
     * for this URL/ETag pair.
     */
    private suspend fun activateCampaignForCurrentCredentialsObjectIfItIsValid(credentials: GJUserCredentials?): Boolean {
        credentials ?: return false
        if (!credentials.isValid) return false

        val lastSharedUrlAndETagPart = DeepLinks.consumeLastSharedUrlAndETagPart()
            ?: return false
        val activateCampaignUseCase =
            GJActivateCampaignForUserUseCase(lastSharedUrlAndETagPart.first)
                .chainableExecute(this) as? GJActivateCampaignForUserUseCase
        val couponToShow =
            activateCampaignUseCase
                ?.newlyActivatedCouponJoinedId
                ?.getCoupon()
                ?.takeIf { it.joinedId != null }
                ?.takeIf { coupon ->
                    DeepLinks.canDisplayCoupon(lastSharedUrlAndETagPart.toTriple(CouponJoinedIdSelector(coupon)), this)
                }

        // The Near Me result takes precedence over showing the coupon. The displayed coupon is
        // saved even when couponToShow is null.
        if (activateCampaignUseCase?.toOpenInNearMe == true) {
            showNearMeActivity(activateCampaignUseCase.toOpenInNearMeForActivatedCouponsIDs)
            DeepLinks.saveDisplayedCoupon(lastSharedUrlAndETagPart.toTriple(ShownCouponJoinedIdSelector(couponToShow)), this)
            return true
        }

        couponToShow ?: return false

        // Loads the coupon's shops in parallel, drops those that failed to load, and selects the
        // one with the highest priority. If none loads, the shop stays unchanged.
        couponToShow.shops
                .pmap {
                    ShopLoaderForCampaign()(it)
                }.filterNotNull()
                .higherPriority
                ?.let(::onShopSelected)

        val expanded = true

        // saveDisplayedCoupon is reached only after the details layout reports a successful
        // display.
        if (!couponDetailsLayoutWith(couponToShow, expanded = expanded)) {
            return false
        }

        DeepLinks.saveDisplayedCoupon(lastSharedUrlAndETagPart.toTriple(CouponToShowJoinedIdSelector(couponToShow)), this)
        return true
    }

    /**
     * Replaces the stored intent so that later reads of intent extras, such as those in
     * showAccessoryActivitiesIfNeeded, see the new one.
     */
    override fun onNewIntent(intent: Intent) {
        this.intent = intent
    }

    override fun onLowMemory() {
        super.onLowMemory()

        // Passes low-memory events on to the coupon details layout.
        bottomSheetLayout.couponDetailsLayout.onLowMemory()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Other request codes are ignored. The map UI reloads for this code whether the permission
        // was granted or denied.
        if (requestCode != locationPermissionRequestCode) return

        bottomSheetLayout.couponDetailsLayout.reloadDataOnMapUI()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Matched on the result code. A missing or non-numeric extra becomes null, which is still
        // passed on to GJCoupon.withCouponId.
        if (resultCode == kShowCouponResultCode) {
            val couponToShow =
                data
                        ?.getStringExtra(kCouponToShow)
                        ?.toIntOrNull()
            // true means expanded, so the bottom sheet opens fully rather than just showing.
            couponDetailsLayoutWith(couponToShow, true)
            return
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Must run before any setup function, because those functions dereference the lateinit views
     * found here.
     */
    private fun collectUIObjects() {
        couponsGridLayout = findViewById(R.id.gj_layout_coupons_grid)
        profileImageView = findViewById(R.id.imageView3)
        lineView = findViewById(R.id.view_line)
        shopsHorizontalLayout = findViewById(R.id.gj_layout_shops_horizontal)
        shopsVerticalLayoutContainer = findViewById(R.id.gj_layout_shops_vertical_container)
        shopsVerticalLayout = findViewById(R.id.gj_layout_shops_vertical)
        bottomSheetLayout = findViewById(R.id.gj_layout_main_bottom_sheet)
        selectedShopCouponsTotalValueTextView =
            findViewById(R.id.text_view_selected_shop_coupons_total_value)
        bannersContainerLayout = findViewById(R.id.gj_layout_banners_container)
        infoStatusBar = findViewById(R.id.info_status_bar)
        noOthersShopsAvailableLayout = findViewById(R.id.gj_layout_no_others_shops_available)
        pulsatorLayout = findViewById(R.id.pulsator)

        // Order sets the back-button priority: the vertical shop list closes before the "no other
        // shops" layout.
        layoutsThatCanBeClosedWithBackButton = listOf(
                shopsVerticalLayoutContainer,
                noOthersShopsAvailableLayout
        )
    }

    /**
     * The callbacks are positional, and ViewModel.wire decides which update triggers each one. The
     * bodies reload the related layouts. Several of them reload shops, coupons and cart together,
     * each in its own order.
     */
    private fun wireObservers() {
        viewModel.wire(
            this,
            { reloadDataForShopsRelatedUIs() },
            {
                reloadDataForCouponRelatedUIs()
                reloadDataForCartUIObjects()
            },
            {
                // Besides refreshing the status bar with the user info, this callback loads the
                // avatar.
                infoStatusBar.userInfo = it
                infoStatusBar.reloadData()

                val credentials = viewModel.credentialsLiveData.value
                // Only a known full user counts. Null credentials or a null type fall into the
                // login-avatar branch.
                val isFullUser = credentials?.type?.isFullUser == true

                if (isFullUser) {
                    // Full user: loads the user's image URL cropped to a circle. The profile icon
                    // serves as placeholder, as error image, and as fallback when the URL is null.
                    val request = ImageRequest
                            .Builder(profileImageView.context)
                            .data(it?.imageUrl)
                            .target(profileImageView)
                            .placeholder(R.drawable.profile_icon)
                            .fallback(R.drawable.profile_icon)
                            .error(R.drawable.profile_icon)
                            .transformations(CircleCropTransformation())
                            .build()
                    GJNetwork.defaultImageLoader.enqueue(request)
                } else {
                    // Any other user gets the login avatar drawable through Coil's own image
                    // loader instead of GJNetwork's.
                    Coil.imageLoader(profileImageView.context).enqueue(
                            ImageRequest
                                    .Builder(profileImageView.context)
                                    .data(R.drawable.avatar_to_login)
                                    .target(profileImageView)
                                    .build()
                    )
                }
            },
            {
                infoStatusBar.userConfig = it
                infoStatusBar.reloadData()
                // A config change can switch the others-shops button, so the shop layouts reload
                // as well.
                reloadDataForShopsRelatedUIs()
            },
            {
                reloadDataForCartUIObjects()
                reloadDataForCouponRelatedUIs()
                reloadDataForShopsRelatedUIs()
            },
            {
                reloadDataForShopsRelatedUIs()
                reloadDataForCartUIObjects()
                reloadDataForCouponRelatedUIs()
            },
            {
                // A null banner list is shown as empty.
                bannersContainerLayout.bannerModels = it.orEmpty()
                bannersContainerLayout.reloadData()
            },
            {
                bottomSheetLayout.couponDetailsLayout.stores = it
                bottomSheetLayout.couponDetailsLayout.reloadData()
            },
            {
                // Starts preparation every time the credentials change; see prepareFor.
                it.prepareFor()
                infoStatusBar.userCredentials = it
                infoStatusBar.reloadData()

                // Restricted means the type is known and not full. Null credentials or a null type
                // stop the pulsator instead of starting it.
                val isRestrictedUser = it?.type?.isFullUser == false
                if (isRestrictedUser) {
                    pulsatorLayout.start()
                } else {
                    pulsatorLayout.stop()
                }
            },
            {
                // The grid reloads its items, then swaps its layout manager, for the new adapter
                // type.
                couponsGridLayout?.selectableCouponAdapterType = it
                couponsGridLayout?.reloadData()
                couponsGridLayout?.updateLayoutManager()
            },
            {
                // The newsletter dialog appears only when all three checks pass: full user, the
                // right moment, and status toAsk. Each button dismisses the dialog and stores its
                // answer in the config data source.
                val isFullUser = viewModel.credentialsLiveData.value?.type?.isFullUser == true
                if (!isFullUser) {
                    return@wire
                }
                if (!GJNewsletterStatus.isTheRightMomentToShowNewsletter()) {
                    return@wire
                }
                if (it != GJNewsletterStatus.toAsk) {
                    return@wire
                }

                GJAlertRichView(this).run {
                    mainTitle = getString(R.string.newsletter_alert_title)
                    descriptionText = getString(R.string.newsletter_alert_message)
                    rightButtonTitle = getString(R.string.button_yes)
                    leftButtonTitle = getString(R.string.button_no)
                    imageLogoId = R.drawable.genie_hands
                    onTapOnLeftButton = {
                        this@run.dismiss()
                        GJEnvironment.configDataSource.newsletterStatus = GJNewsletterStatus.unsubscribed
                    }
                    onTapOnRightButton = {
                        this@run.dismiss()
                        GJEnvironment.configDataSource.newsletterStatus = GJNewsletterStatus.subscribed
                    }

                    showDialog(this@GJMainActivity)
                }
            }
        )
    }

    /**
     * Null or invalid credentials lead to creating a restricted user, and the method returns.
     * Valid credentials lead to preparing the photo and config sources and running the prepare use
     * cases in parallel. Two independent background coroutines then prepare user info and coupons,
     * and handle launch extras and campaigns.
     */
    private fun GJUserCredentials?.prepareFor() {
        // Invalid credentials are logged only as "No Credentials", not by their contents.
        val credentialsDescription = if (this?.isValid == true) this.toString() else "No Credentials"
        log("Going to prepare() with: $credentialsDescription")

        if (this == null || !isValid) {
            // Failure of the restricted-user creation is swallowed by the empty onFailure block.
            withProgressIndicatorOnMainScope {
                GJCreateRestrictedUserUseCase()
                        .chainableExecute(this@GJMainActivity)
                        .onFailure {
                        }
            }
            return
        }

        setOf<GJAsyncPreparable>(
                GJEnvironment.photoDataSource,
                GJEnvironment.configDataSource
        ).forEach {
            it.prepareWith(this@GJMainActivity, null)
        }

        // Launched together asynchronously. The callback only logs once all of them have executed.
        setOf<GJUseCase>(
                GJCouponPreference.Companion.InstantiatedUseCases.prepareUseCase,
                GJPrepareUseCase(),
                GJShop.Companion.InstantiatedUseCases.prepareUseCase,
                GJLoadFAQsUseCase(),
                LoadStoresUseCase()
        ).executeAllUseCasesAsync { log("All \"prepare\" useCases are executed ($it)") }

        // Nothing orders this coroutine against the one below, so coupon preparation and the
        // launch-extras handling may overlap.
        CoroutineScope(Dispatchers.Default).launch {
            GJEnvironment.userInfoDataSource.prepareWith(this@GJMainActivity)
            // The context getter is set after prepareWith completes, since both run in sequence in
            // this coroutine.
            GJEnvironment.userInfoDataSource.contextGetter = MainActivityProvider(this@GJMainActivity)

            GJCoupon.Companion.InstantiatedUseCases.prepareUseCase.execute(this@GJMainActivity)
            GJScheduleUpdatesUseCase().execute(this@GJMainActivity)
        }

        // Launch extras are handled first, on the main thread. The deep-link campaign is activated
        // afterwards with these same credentials.
        CoroutineScope(Dispatchers.Default).launch {
            showAccessoryActivitiesIfNeeded()
            activateCampaignForCurrentCredentialsObjectIfItIsValid(this@prepareFor)
        }
    }

    private fun setupBannerContainerLayout() {
        // The result is non-null whenever the banner has a couponJoinedId, whether or not the
        // coupon ends up displayed. So the web view opens only for banners without one.
        bannersContainerLayout.onTapOnBanner = {
            val activatedCoupon =
                it?.couponJoinedId
                    ?.let { joinedId ->
                        couponDetailsLayoutWith(joinedId, true)
                    }
            if (activatedCoupon == null) {
                showBannerWebViewActivity(it)
            }
        }
    }

    private fun setupButtons() {
        // Opening the cart goes through a coroutine on the main scope, the same way as the cart
        // menu item.
        bottomSheetLayout.onTapOnCartAccessLayout = {
            mainScope.launch(block = CartActivityOpener(this@GJMainActivity))
        }
        profileImageView.setOnClickListener {
            showProfileActivity()
        }
    }

    private fun setupCouponDetailsLayout() {
        // On collapse, the map's ready callback is set to request location permissions. The grid's
        // bottom overscroll then equals peek height minus handle height minus navigation height,
        // for example 300 − 24 − 56 = 220 px. In any other state it is 0.
        bottomSheetLayout.onStateChanged = { _, newState ->
            if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                log("Going to ask for the permissions")

                bottomSheetLayout.couponDetailsLayout.storesMapLayout.onMapReady = PermissionsRequester(this)
            }

            couponsGridLayout?.bottomOverScroll =
                if (newState == BottomSheetBehavior.STATE_COLLAPSED)
                    bottomSheetLayout.peekHeight - bottomSheetLayout.handleContainerViewHeight - navigationView.height
                else 0
        }

        // The map view's onCreate must be called by hand here. Map panning is turned off, and a
        // tap opens the full stores map for the coupon currently shown.
        bottomSheetLayout.couponDetailsLayout.storesMapLayout.onCreate()
        bottomSheetLayout.couponDetailsLayout.storesMapLayout.isMoveMapEnabled = false
        bottomSheetLayout.couponDetailsLayout.storesMapLayout.onTap = {
            val currentCoupon = bottomSheetLayout.couponDetailsLayout.coupon

            showStoresMapActivity(currentCoupon)
        }
        bottomSheetLayout.couponDetailsLayout.onCouponItemToggle = {
            onCouponItemToggle(it)
        }

        // Gives the details layout this activity as its lifecycle owner.
        bottomSheetLayout.couponDetailsLayout.lifecycleOwner = this
    }

    private fun setupCouponsGridLayout() {
        // The details open only when showAuthActivity reports that no auth screen was shown.
        couponsGridLayout?.onInfoRequested = {
            mainScope.launch {
                val shownAuthActivity = showAuthActivity(this@GJMainActivity, false)
                if (!shownAuthActivity) {
                    it.showCouponDetails()
                }
            }
        }
        // Sharing runs asynchronously, and its Boolean result goes to CouponsGridBooleanHandler.
        couponsGridLayout?.onShareRequested = {
            GJCouponSharingUseCase(it).executeAsync(this, CouponsGridBooleanHandler)
        }
        couponsGridLayout?.onCouponItemToggle = {
            onCouponItemToggle(it)
        }
        // A pull by the user is tagged as a Manual reload.
        couponsGridLayout?.onSwipeToRefresh = {
            onSwipeOnSwipeRefreshLayout(GJLoadCouponsUseCase.Companion.Reason.Manual)
        }
    }

    private fun onSwipeOnSwipeRefreshLayout(reason: GJLoadCouponsUseCase.Companion.Reason) {
        // The swipe layout may be null when the grid is missing, and it is passed on as is.
        GJPullToRefreshUseCase(couponsGridLayout?.swipeRefreshLayout, reason).executeAsync(this, null)
    }

    private fun setupShopsRecyclerView() {
        shopsHorizontalLayout.onShopItemSelected = {
            onShopSelected(it)
        }

        // The shop is selected through ShopSelectionAction only when the container's fade-out
        // animation ends.
        shopsVerticalLayout.onShopItemSelected = {
            shopsVerticalLayoutContainer.fadeOutThenSetGone(onAnimationEnd = ShopSelectionAction(this, it))
            shopsVerticalLayout.fadeOutThenSetGone()
        }
        // A tap on the backdrop closes the list without selecting a shop.
        shopsVerticalLayoutContainer.setOnClickListener {
            shopsVerticalLayoutContainer.fadeOutThenSetGone()
            shopsVerticalLayout.fadeOutThenSetGone()
        }
    }

    /**
     * Reselecting the home tab scrolls the coupon grid back to the top.
     */
    override fun onSameMenuItemSelected() {
        couponsGridLayout?.scrollToTop()
    }

    /**
     * Cart, cashback and Near Me are handled. Any other item id is ignored.
     */
    override fun onOtherMenuItemSelected(menuItem: MenuItem) {
        when (menuItem.itemId) {
            R.id.menu_item_cart -> {
                mainScope.launch(block = CartActivityOpener(this@GJMainActivity))
            }
            R.id.menu_item_cashback -> showCashbackActivity()
            R.id.menu_item_nearme -> showNearMeActivity()
            else -> {}
        }
    }

    private fun setupInfoStatusBar() {
        // The email dialogs open only when their dynamic-feature use case is available; otherwise
        // the tap does nothing.
        infoStatusBar.onShowEmailNotVerifiedDialogRequested = {
            DynamicFeatures.InstalledOnlyApp.UseCase.EmailNotVerifiedUseCase.useCase?.executeAsync(this, null)
        }
        infoStatusBar.onShowNoEmailDialogRequested = {
            DynamicFeatures.InstalledOnlyApp.UseCase.NoEmailUseCase.useCase?.executeAsync(this, null)
        }
        // When a deletion request exists and can be aborted, the request is shown after the auth
        // check. In every other case the Contact screen opens, if that feature is available.
        infoStatusBar.onAccountDeletionDialogRequested = {
            val accountDeletionRequestModel =
                GJEnvironment.userInfoDataSource.accountDeletionRequestModel.value

            if (accountDeletionRequestModel != null && accountDeletionRequestModel.abortEnabled) {
                mainScope.launch {
                    // takeIf { !it } lets the request show only when no auth screen opened. The
                    // value is read again after the suspend call.
                    showAuthActivity(this@GJMainActivity, false)
                            .takeIf { !it }
                            ?.let {
                                GJEnvironment.userInfoDataSource.accountDeletionRequestModel.value
                                        ?.show(this@GJMainActivity)
                            }
                }
            }
            else {
                DynamicFeatures.InstalledOnlyApp.Activities.Contact.newIntentIfAvailable(this)
                        ?.withNoAnimationFlag()
                        ?.startOn(this)
            }
        }
    }

    /**
     * A null shop sends a null id to the select-shop use case. The Boolean result is ignored.
     */
    internal fun onShopSelected(shop: GJShop?) {
        GJSelectShopUseCase(shop?.id).executeAsync(this, IgnoreBooleanCallback)
    }

    private fun onCouponItemToggle(coupon: GJCoupon?) {
        // The state is read before toggling. GJSelectableCoupon.isSelected wins if present;
        // otherwise the ViewModel's selected joinedIds decide; otherwise false.
        val isCouponSelected =
            (coupon as? GJSelectableCoupon)
                    ?.isSelected
                    ?: coupon?.joinedId
                            ?.let { viewModel.selectedCouponJoinedIds.contains(it) }
                    ?: false

        // When the cart LiveData has no value, nothing is toggled.
        GJCart.liveData.value?.toggleSelectionFor(coupon, GJCart.Companion.GJCouponSelectionOrigin.Home)

        // Folds an expanded sheet only when the coupon was unselected before the toggle, that is,
        // when it is being added.
        if (bottomSheetLayout.isExpanded && !isCouponSelected) {
            bottomSheetLayout.fold()
        }
    }

    /**
     * Example: coupons exist for other-shop ids {1, 5, 7} and main shops are {1, 2}. Then 1 is
     * subtracted and the list shows shops 5 and 7, each with its count of valid coupons (0 if the
     * list is null). The details sheet is hidden when its coupon does not belong to the selected
     * shop, or when no coupon is shown.
     */
    private fun reloadDataForShopsRelatedUIs() {
        val shops = viewModel.shops
        val selectedShop = viewModel.selectedShop
        val mainShops = shops.filterMainShops
        val couponsForSelectedShop = viewModel.validCouponsForShops
        val otherShopsWithSelectedCoupons =
                viewModel.otherShopsIdsWithValidCoupons.subtract(mainShops.map { it.id })
        val otherShops =
                shops
                        .filterOthersShops
                        .filter { otherShopsWithSelectedCoupons.contains(it.id) }
        val couponsCountPerOtherShop = otherShopsWithSelectedCoupons.associateWith { otherShopId ->
            couponsForSelectedShop?.count { it.belongsToShopWith(otherShopId) } ?: 0
        }

        // The empty-state block is chosen when no other shop has coupons; otherwise the list block
        // is used.
        shopsHorizontalLayout.onTapOnOthersShop = (
                if (otherShops.isEmpty()) onNoOtherShopsBlock
                else onOtherShopsAvailableBlock
        )
        shopsHorizontalLayout.selectedShop = selectedShop
        shopsHorizontalLayout.mainShops = mainShops
        // The button is enabled only when a config is present and enables it.
        val shouldShowOthersShopsButton = viewModel.userConfigLiveData.value?.isOtherShopsButtonEnabled == true
        shopsHorizontalLayout.isOthersShopsButtonEnabled = shouldShowOthersShopsButton
        shopsHorizontalLayout.reloadData()

        shopsVerticalLayout.selectedShop = selectedShop
        shopsVerticalLayout.shops = otherShops
        shopsVerticalLayout.couponsCountForOtherShops = couponsCountPerOtherShop
        shopsVerticalLayout.sizeGetter = shopsHorizontalLayout.itemViewSizeGetter
        shopsVerticalLayout.reloadData()

        if (bottomSheetLayout.couponDetailsLayout.coupon?.belongsTo(selectedShop) != true) {
            // null != true also holds, so the sheet hides when no coupon is shown.
            bottomSheetLayout.hide()
        }

        // Tracks the gallery view only when a shop is selected. If withKeyValue or add returns
        // null, no event is sent.
        viewModel.selectedShop?.let { selectedShop ->
            GJMap
                    .withKeyValue("Supermarket", selectedShop.id.toString())
                    ?.add("Available_Shops", viewModel.shops.joinToString(transform = ShopIdText))
                    ?.add("Coupons_Layout", viewModel.itemViewsLayoutTypeLiveData.value?.trackingName)
                    ?.let { eventData ->
                        GJEventsManager.track("Coupon Gallery", eventData)
                    }
        }
    }

    private fun reloadDataForCouponRelatedUIs() {
        mainScope.launch {
            // With no valid coupons, the label shows the zero amount.
            selectedShopCouponsTotalValueTextView.text = (viewModel
                    .validCouponsForSelectedShop
                    ?.totalDiscountValue()
                    ?: GJMoneyAmount.zero)
                    .displayableString
        }

        log("Going to get displayableCoupons for ${viewModel.selectedShop?.name ?: "NO_SELECTED_SHOP"} with ${viewModel.searchQueryLiveData.value ?: "no"} query")
        // The grid data is set on Dispatchers.Default. Reloading and visibility changes are then
        // posted to the main scope.
        CoroutineScope(Dispatchers.Default).launch {
            couponsGridLayout?.coupons = viewModel.validCouponsForSelectedShop
            couponsGridLayout?.selectedShop = viewModel.selectedShop
            mainScope.launch(block = CouponsGridReloader(this@GJMainActivity))

            mainScope.launch {
                // An empty list hides the grid. A null list gives `null == true`, which is false,
                // so the grid fades in.
                when (viewModel.validCouponsForSelectedShop?.isEmpty() == true) {
                    false -> {
                        couponsGridLayout?.fadeInThenSetVisible()
                    }
                    else -> {
                        couponsGridLayout?.fadeOutThenSetGone()
                    }
                }
            }
        }

        mainScope.launch {
            // Rebuilds the shown coupon with its current cart selection state, and refreshes the
            // shop map keyed by id, so the sheet matches the cart.
            bottomSheetLayout.couponDetailsLayout.coupon
                    ?.let { coupon ->
                        val cartCouponsJoinedId = viewModel.selectedCouponJoinedIds.toSet()
                        bottomSheetLayout.couponDetailsLayout.coupon =
                            coupon.toSelectable(
                                cartCouponsJoinedId.contains(coupon.joinedId)
                            )

                        bottomSheetLayout.couponDetailsLayout.shops = viewModel.shops.map { it.id to it }.toMap()
                        bottomSheetLayout.couponDetailsLayout.reloadData()
                    }
        }
    }

    private fun reloadDataForCartUIObjects() {
        val selectedCouponsSize = viewModel.selectedCouponJoinedIds.size
        // The cart badge shows the number of selected coupons and is hidden when it is 0.
        getOrCreateBadgeWithDefaultUISettingsOnMenuItemWith(R.id.menu_item_cart).apply {
            number = selectedCouponsSize
            isVisible = selectedCouponsSize > 0
        }

        bottomSheetLayout.selectedCouponsSize = selectedCouponsSize
        bottomSheetLayout.reloadData()
    }

    /**
     * A granted permission triggers a location update. If a rationale is due, the request is made
     * only after OK in the dialog. Otherwise the request goes straight out with
     * locationPermissionRequestCode.
     */
    internal fun handlePermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mainScope.launch {
                bottomSheetLayout.couponDetailsLayout.storesMapLayout.updateCurrentLocationAndGet()
            }
            return
        }

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            AlertDialog.Builder(this)
                    .setMessage(R.string.fine_location_rationale)
                    .setPositiveButton(R.string.ok) { _: DialogInterface, _: Int ->
                        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), locationPermissionRequestCode)
                    }
                    .show()
            return
        }

        ActivityCompat.requestPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION.asSingleton.toTypedArray(), locationPermissionRequestCode)
    }

    private fun showProfileActivity() {
        // The profile is started with a request code that finishes it on success, if the feature
        // is available.
        DynamicFeatures.InstalledOnlyApp.ActivitiesWithInputValues.Profile()
                .newIntentIfAvailable(this)
                ?.startWithFinishOnSuccessRequestCode(this)
    }

    private fun showTutorialActivity() {
        if (!(GJSharedSettings.isFirstAppOpening)) {
            return
        }
        // The flag is cleared before the launch. So if the Tutorial feature is unavailable, the
        // tutorial is never tried again.
        GJSharedSettings.isFirstAppOpening = false

        GJEventsManager.track("Tutorial")

        DynamicFeatures.InstalledOnlyApp.Activities.Tutorial.newIntentIfAvailable(this)
                ?.withNoAnimationFlag()
                ?.startOn(this)
    }

    private fun showCashbackActivity() {
        // Only a known non-full user goes to Login. Null credentials take the Receipts path.
        val isRestrictedUser = viewModel.credentialsLiveData.value?.type?.isFullUser == false
        if (isRestrictedUser) {
            DynamicFeatures.InstalledOnlyApp.Activities.Login.newIntentIfAvailable(this)
                    ?.withNoAnimationFlag()
                    ?.startOn(this)
            return
        }
        DynamicFeatures.InstalledOnlyApp.Activities.Receipts.newIntentIfAvailable(this)
                ?.withNoAnimationFlag()
                ?.startOn(this)
    }

    /**
     * The receipts-aware cart is preferred, with the instant-app cart as fallback. If neither is
     * available, nothing opens.
     */
    override fun showCartActivity() {
        (DynamicFeatures.InstalledOnlyApp.Activities.ReceiptsAwareCart.newIntentIfAvailable(this) ?:
            DynamicFeatures.InstantAppOnly.Activities.Cart.newIntentIfAvailable(this))
                ?.withNoAnimationFlag()
                ?.startOn(this)
    }

    private fun showNearMeActivity(toOpenInNearMeForActivatedCouponsIDs: List<String>? = null) {
        // A null id list puts a null extra.
        Intent(this, GJNearMeActivity::class.java).withNoAnimationFlag()
                .putStringArrayListExtra("kCouponJoinedIdToShow", toOpenInNearMeForActivatedCouponsIDs?.let { ArrayList(it) })
                .startOn(this)
    }

    private suspend fun showAccessoryActivitiesIfNeeded() = withContext(Dispatchers.Main) {
        // Runs on the main thread and returns when the intent has no extras. Each extra it handles
        // is removed from the intent so it is not handled twice.
        val bundle = this@GJMainActivity.intent?.extras ?: return@withContext

        Type
                .from(bundle.getString("type"))
                ?.let {
                    GJPushNotificationFeedbackUseCase(GJNotification.from(bundle), GJPushNotificationFeedbackAction.opened)
                            .execute(this@GJMainActivity)
                    this@GJMainActivity.intent.removeExtra("type")
                }

        // A coupon id counts only for the CouponWithImage notification type.
        val activatedCoupon =
            bundle.getString("coupon_id")
                    ?.toIntOrNull()
                    ?.takeIf {
                        Type.from(bundle.getString("type")) == Type.CouponWithImage
                    }
        if (activatedCoupon != null) {
            couponDetailsLayoutWith(activatedCoupon, true)
            this@GJMainActivity.intent.removeExtra("coupon_id")
            this@GJMainActivity.intent.removeExtra("type")
            return@withContext
        }

        // Without a kCouponToShow extra, it tries to build an in-app call-to-action Intent from
        // the nested bundle. If one is built, the nested bundle is removed and the Intent started
        // for result. Either way, this branch returns.
        val couponToShow =
            bundle.getString(kCouponToShow)
                    ?.let { GJCouponJoinedId.from(it) }
                    ?: run {
                        val callToActionIntent =
                            IntentBuilder()
                                .with(bundle.getBundle(GJInAppViewModel.type.rawValue))
                                .with(this@GJMainActivity)
                                .build()
                        if (callToActionIntent != null) {
                            this@GJMainActivity.intent.removeExtra(GJInAppViewModel.type.rawValue)

                            startActivityForResult(callToActionIntent, GJInAppActivity.allowShowCouponsInCallToActionRequestCode)
                        }
                        return@withContext
                    }

        // Display starts before the coupon is resolved. A null coupon only removes the extra.
        couponDetailsLayoutWith(couponToShow, true)
        val coupon = GJCoupon.suspendableCouponFor(couponToShow)
        if (coupon == null) {
            this@GJMainActivity.intent.removeExtra(kCouponToShow)
            return@withContext
        }

        // As in the campaign flow, the coupon's highest-priority shop that loads is selected.
        coupon.shops
                ?.pmap { ShopByIdLookup()(it) }
                ?.filterNotNull()
                ?.higherPriority
                ?.let(::onShopSelected)

        this@GJMainActivity.intent.removeExtra(kCouponToShow)
    }

    private fun showBannerWebViewActivity(bannerModel: GJBannerModel?) {
        // Opens the URL outside the app unless openInapp is set. The web view fallback runs
        // whenever that chain yields null, for example when openInapp is true or the URL cannot be
        // converted. It also requires the URL to parse as a URL.
        bannerModel
                ?.takeIf { !it.openInapp }
                ?.url
                ?.toAndroidURIOrNull
                ?.open(this)
            ?: run {
                if (bannerModel?.url?.toURLOrNull != null) {
                    Intent(this, BannerWebViewActivity::class.java)
                        .putExtra("EXTRA_URL", bannerModel.url)
                        .startOn(this)
                }
            }
    }

    /**
     * Resolves the Int id on the main scope, then delegates to the joinedId overload. A null id is
     * still handed to withCouponId.
     */
    private fun couponDetailsLayoutWith(couponId: Int?, expanded: Boolean = false) {
        mainScope.launch {
            couponDetailsLayoutWith(GJCoupon.withCouponId(couponId), expanded)
        }
    }
    /**
     * A null joinedId returns null and launches nothing.
     */
    private fun couponDetailsLayoutWith(joinedId: GJCouponJoinedId?, expanded: Boolean): Job? =
        joinedId?.let {
            mainScope.launch(block = CouponDetailsLoader(joinedId, this, expanded))
        }
    /**
     * True only when retryCatching yields a non-null result. The block yields false when the grid
     * isn't ready or there is no coupon; times is 10.
     */
    internal suspend fun couponDetailsLayoutWith(coupon: GJCoupon?, expanded: Boolean = false): Boolean =
        retryCatching(
                times = 10,
                block = {
                    if (couponsGridLayout?.isReady == false) return@retryCatching false
                    val selectableCoupon =
                            coupon
                                    ?.toSelectable(viewModel.selectedCouponJoinedIds.contains(coupon.joinedId))
                            ?: return@retryCatching false
                    bottomSheetLayout.couponDetailsLayout.coupon = selectableCoupon
                    bottomSheetLayout.couponDetailsLayout.stores = viewModel.stores

                    withContext(mainScope.coroutineContext, CouponDetailsReloader(this@GJMainActivity))

                    if (viewModel.selectedShop?.id !in selectableCoupon.shops) {
                        // Changes the shop only when the selected shop is not one of the coupon's
                        // shops.
                        selectableCoupon.shops
                                .pmap { ShopLoaderForCouponDetails()(it) }
                                .filterNotNull()
                                .higherPriority
                                ?.let(::onShopSelected)
                    }

                    if (expanded) {
                        // Expanded opens the sheet fully; otherwise it is only shown.
                        bottomSheetLayout.expand()
                    } else {
                        bottomSheetLayout.show()
                    }
                    log("Going to show coupon... " + selectableCoupon.joinedId)
                    return@retryCatching true
                },
                shouldRetryBlock = { result, _ ->
                    log("Going to retry... " + result)
                    result == false
                }
        ) != null

    /**
     * Delegates showing the details to CouponDetailsCoroutine for this coupon.
     */
    private suspend fun GJCoupon.showCouponDetails() = CouponDetailsCoroutine(this@GJMainActivity, this).show()

    private fun showStoresMapActivity(coupon: GJCoupon?) {
        // Does nothing for a coupon without a joinedId. REORDER_TO_FRONT brings an existing
        // stores-map activity forward instead of stacking a new one.
        coupon?.joinedId?.let {
            Intent(this, GJStoresMapActivity::class.java)
                    .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    .putExtra("kJoinedId", it.value)
                    .startOn(this)
        }
    }

    /**
     * Both the tag and the message prefix use the class's simple name.
     */
    private fun log(string: String) {
        Log.d(GJMainActivity::class.simpleName.toString(), "${GJMainActivity::class.simpleName}> " + string)
    }

    /**
     * Same format as log, at error level.
     */
    private fun error(string: String) {
        Log.e(GJMainActivity::class.simpleName.toString(), "${GJMainActivity::class.simpleName}> " + string)
    }
}
