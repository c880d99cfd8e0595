/*
 * Shows a map of stores with two bottom sheets, one listing a chosen store's coupons and one for a
 * single coupon's details, plus horizontal and vertical shop pickers. onCreate gets the view
 * model, wires its observers, binds the views and hooks up callbacks, and the map becoming ready
 * starts permission handling, which reloads shops and the current location. Store groups from the
 * view model feed the map, both sheets and any coupons passed in through the intent, while shop
 * groups feed both pickers. Coupon selection goes through the shared cart, and most UI refreshes
 * are action objects invoked as functions inside mainScope coroutines.
 */
package com.fenraria.common.activities.nearme

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageButton
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.fenraria.common.DynamicFeatures
import com.fenraria.common.R
import com.fenraria.common.activities.GJBottomNavigationBaseActivity
import com.fenraria.common.activities.GJGridBottomSheetLayout
import com.fenraria.common.activities.GJMainBottomSheetLayout
import com.fenraria.common.activities.startOn
import com.fenraria.common.activities.withNoAnimationFlag
import com.fenraria.common.components.GJLayout
import com.fenraria.common.components.GJStoresMapLayout
import com.fenraria.common.layouts.GJNearMeShopsHorizontalLayout
import com.fenraria.common.layouts.GJNearMeShopsVerticalLayout
import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.models.coupons.GJCouponJoinedId
import com.fenraria.common.models.coupons.GJSelectableCoupon
import com.fenraria.common.models.coupons.allWithJoinedIdIn
import com.fenraria.common.models.dataSources.cart.GJCart
import com.fenraria.common.models.dataSources.cart.toggleSelectionFor
import com.fenraria.common.models.shops.GJShop
import com.fenraria.common.models.shops.asSelectableList
import com.fenraria.common.models.shops.suspendableAll
import com.fenraria.common.models.shops.suspendableWith
import com.fenraria.common.models.stores.GJStore
import com.fenraria.common.useCase.GJCouponSharingUseCase
import java.util.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GJNearMeActivity : GJBottomNavigationBaseActivity() {

    companion object {
        /**
         * Intent extra key whose value is read as a string array list of coupon joined ids;
         * entries for which GJCouponJoinedId.from gives null are dropped by mapNotNull.
         */
        const val kCouponsJoinedIdToShow = "kCouponJoinedIdToShow"
    }

    override val navigationMenuItemId: Int get() = R.id.menu_item_nearme

    override val layoutId: Int? get() = R.layout.activity_nearme

    override val navigationViewIdRes: Int get() = R.id.bottom_navigation_view

    lateinit var storesMapLayout: GJStoresMapLayout

    lateinit var bottomSheetLayout: GJGridBottomSheetLayout

    private lateinit var couponDetailBottomSheetLayout: GJMainBottomSheetLayout

    private lateinit var recenterButton: ImageButton

    lateinit var horizontalNearMeShopsLayout: GJNearMeShopsHorizontalLayout

    private lateinit var shopsVerticalLayoutContainer: GJLayout

    lateinit var shopsVerticalLayout: GJNearMeShopsVerticalLayout

    lateinit var viewModel: NearMeViewModel

    /**
     * Filled asynchronously from the intent extra in onCreate and read by the store-groups
     * observer; it stays null when the extra is absent, and while it is null that observer
     * presents no coupon.
     */
    internal var couponsToPresent: List<GJCoupon>? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(NearMeViewModel::class.java)

        wireObservers()

        storesMapLayout = findViewById(R.id.gj_layout_stores_map)
        bottomSheetLayout = findViewById(R.id.gj_layout_main_bottom_sheet)
        couponDetailBottomSheetLayout =
            findViewById(R.id.gj_layout_coupon_detail_bottom_sheet)
        recenterButton = findViewById(R.id.recenter_button)
        horizontalNearMeShopsLayout = findViewById(R.id.gj_layout_nearme_shops_horizontal)
        shopsVerticalLayoutContainer = findViewById(R.id.gj_layout_shops_vertical_container)
        shopsVerticalLayout = findViewById(R.id.gj_layout_nearme_shops_vertical)

        storesMapLayout.lifecycleOwner = this
        storesMapLayout.onCreate(savedInstanceState)

        // Permission handling waits for the map callback, so the location update in
        // handlePermissions only runs once the map exists.
        storesMapLayout.onMapReady = {
            handlePermissions()
        }

        setupBottomSheetsDetailsLayout()

        setupCouponsGridLayout()

        bottomSheetLayout.reloadData()

        storesMapLayout.onMarkerTapped = { store ->
            showStoreDetail(store)
        }

        recenterButton.setOnClickListener {
            mainScope.launch {
                NearMeCameraUpdateOnCreate(this@GJNearMeActivity)()
            }
        }

        horizontalNearMeShopsLayout.onShopItemSelected = {
            viewModel.currentSelection = it
        }

        // Positions the vertical list before showing it, with top margin = toolbar height (0
        // without a toolbar) + horizontal strip height + navigation view height and left margin =
        // strip width − 300; e.g. heights 150, 200 and 160 give 510, and a 1080-wide strip gives
        // 780.
        horizontalNearMeShopsLayout.onTapOnOthersShop = {

            shopsVerticalLayout.topMargin = (toolbar?.height ?: 0) +
                horizontalNearMeShopsLayout.height +
                navigationView.height
            shopsVerticalLayout.leftMargin = horizontalNearMeShopsLayout.width - 300

            shopsVerticalLayout.render()

            shopsVerticalLayoutContainer.fadeInThenSetVisible()
            shopsVerticalLayout.fadeInThenSetVisible()
        }

        shopsVerticalLayout.onShopItemSelected = {
            // Selects the item once the container's fade-out ends. The list fades alongside it.
            shopsVerticalLayoutContainer.fadeOutThenSetGone(onAnimationEnd = NearMeSelectItemAction(this, it))
            shopsVerticalLayout.fadeOutThenSetGone()
        }

        // Tapping the container around the list hides both views without selecting anything,
        // unlike the item callback above.
        shopsVerticalLayoutContainer.setOnClickListener {
            shopsVerticalLayoutContainer.fadeOutThenSetGone()
            shopsVerticalLayout.fadeOutThenSetGone()
        }

        intent.extras?.let { bundle ->
            bundle
                .getStringArrayList(kCouponsJoinedIdToShow)
                ?.mapNotNull(GJCouponJoinedId.Companion::from)
                ?.also { joinedIds ->
                    mainScope.launch {
                        // Assigned inside a coroutine, so a store-groups emission handled before
                        // the lookup finishes still sees null here.
                        couponsToPresent = GJCoupon.allWithJoinedIdIn(joinedIds).toList()
                    }
                }
        }
    }

    private fun setupCouponsGridLayout() {
        bottomSheetLayout.storeDetailLayout.gridLayout.onInfoRequested = { couponItem ->
            mainScope.launch {
                ShowCouponDetailsAction(this@GJNearMeActivity, couponItem)()
            }
        }

        bottomSheetLayout.storeDetailLayout.gridLayout.onShareRequested = { coupon ->
            GJCouponSharingUseCase(coupon).executeAsync(
                this,
                NearMeCouponsGridListener
            )
        }

        bottomSheetLayout.storeDetailLayout.gridLayout.onCouponItemToggle = { coupon ->
            onCouponItemToggle(coupon)
        }
    }

    /**
     * The sheet is shown at once, while its contents and the shop selection are filled in by
     * separate coroutines that finish later.
     */
    private fun showStoreDetail(store: GJStore) {
        bottomSheetLayout.show()
        reloadDataForCouponRelatedUIs(store = store)
        mainScope.launch {
            SelectShopForStoreAction(store, this@GJNearMeActivity)()
        }
    }

    /**
     * The coupons and the store are assigned before the suspending shop lookup, and the reload
     * action is launched only after all three fields are set; selectedShop becomes null when no
     * shop matches store.shopId.
     */
    private fun reloadDataForCouponRelatedUIs(store: GJStore) {

        CoroutineScope(Dispatchers.Main).launch {
            bottomSheetLayout.storeDetailLayout.coupons = viewModel.validCouponsToDisplayFor(store)
            bottomSheetLayout.storeDetailLayout.store = store
            bottomSheetLayout.storeDetailLayout.gridLayout.selectedShop =
                GJShop.suspendableWith(store.shopId)?.asItem(true)

            mainScope.launch {
                ReloadCouponRelatedUIsAction(this@GJNearMeActivity)()
            }
        }
    }

    /**
     * Returns false without touching any UI when coupon is null, and otherwise returns true after
     * filling the detail sheet. The coupon's selection flag comes from the view model's selected
     * joined ids, the reloads run on mainScope's context, and the detail sheet is expanded or only
     * shown depending on expanded. The main sheet is always asked to expand as well, with a second
     * expand call if isExpanded is still false after the first.
     */
    internal suspend fun couponDetailsLayoutWith(
        coupon: GJCoupon?,
        expanded: Boolean = false
    ): Boolean {
        coupon?.toSelectable(
            isSelected = coupon.joinedId in viewModel.selectedCouponJoinedIds
        )?.also { detailCoupon ->
            couponDetailBottomSheetLayout.couponDetailsLayout.coupon = detailCoupon
            couponDetailBottomSheetLayout.couponDetailsLayout.stores = viewModel.stores

            withContext(mainScope.coroutineContext) {
                couponDetailBottomSheetLayout.couponDetailsLayout.reloadData()
                couponDetailBottomSheetLayout.couponDetailsLayout.reloadDataOnMapUI()
                couponDetailBottomSheetLayout.reloadData()
            }

            if (expanded) {
                couponDetailBottomSheetLayout.expand()
            } else {
                couponDetailBottomSheetLayout.show()
            }

            bottomSheetLayout.apply {
                expand()

                if (!isExpanded) {
                    expand()
                }
            }

            return true
        } ?: return false
    }

    private fun onCouponItemToggle(coupon: GJCoupon?) {
        // The state before toggling comes from the coupon's own flag when it is a
        // GJSelectableCoupon, otherwise from membership of its joined id in the view model's
        // selection, and a null coupon counts as not selected.
        val wasSelected = (coupon as? GJSelectableCoupon)?.isSelected ?: coupon?.joinedId?.let { joinedId ->
            joinedId in viewModel.selectedCouponJoinedIds
        } ?: false

        // Nothing is toggled when the cart live data has no value yet.
        GJCart.liveData.value?.toggleSelectionFor(coupon, GJCart.Companion.GJCouponSelectionOrigin.NearMe)

        // The expanded detail sheet folds only when the coupon was unselected before this toggle,
        // that is, when the toggle selects it.
        if (couponDetailBottomSheetLayout.isExpanded && !wasSelected) {
            couponDetailBottomSheetLayout.fold()
        }
    }

    private fun setupBottomSheetsDetailsLayout() {
        // Collapsing the main sheet scrolls its coupon grid back to the top.
        bottomSheetLayout.onStateChanged = { bottomSheet, newState ->
            if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                bottomSheetLayout.storeDetailLayout.gridLayout.scrollToTop()
            }
        }

        couponDetailBottomSheetLayout.onStateChanged = { _, newState ->
            if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                // Each time the detail sheet collapses, its inner map's ready callback is replaced
                // with the permission-handling action.
                couponDetailBottomSheetLayout.couponDetailsLayout.storesMapLayout.onMapReady = (
                    HandlePermissionsAction(this@GJNearMeActivity)
                )
            }

            bottomSheetLayout.storeDetailLayout.gridLayout.bottomOverScroll = (
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    // While the detail sheet is collapsed it overlaps the grid, so the grid gets
                    // bottom overscroll of peek height − handle container height − navigation
                    // height, e.g. 600 − 80 − 160 = 360; in any other state the value goes back to
                    // 0.
                    couponDetailBottomSheetLayout.peekHeight - couponDetailBottomSheetLayout.handleContainerViewHeight - navigationView.height
                } else {
                    0
                }
            )
        }

        // The detail sheet's map is created without saved state and with map movement disabled.
        couponDetailBottomSheetLayout.couponDetailsLayout.storesMapLayout.onCreate()
        couponDetailBottomSheetLayout.couponDetailsLayout.storesMapLayout.isMoveMapEnabled = false

        couponDetailBottomSheetLayout.couponDetailsLayout.onCouponItemToggle = { coupon ->
            onCouponItemToggle(coupon)
        }

        couponDetailBottomSheetLayout.couponDetailsLayout.lifecycleOwner = this
    }

    /**
     * The first callback receives store groups and the second shop groups; the third is left
     * empty.
     */
    private fun wireObservers() {
        viewModel.wire(this,
            { storeGroups ->

                CoroutineScope(Dispatchers.Main.immediate).launch {
                    // Dispatchers.Main.immediate runs the action without a re-dispatch when the
                    // observer is already on the main thread.
                    ApplyInjectedStoresAction(this@GJNearMeActivity, storeGroups)()
                }

                couponDetailBottomSheetLayout.couponDetailsLayout.stores = storeGroups
                couponDetailBottomSheetLayout.couponDetailsLayout.reloadData()

                // The store detail is refreshed only when a store is already showing in it.
                bottomSheetLayout.storeDetailLayout.store?.let { store ->
                    bottomSheetLayout.storeDetailLayout.coupons = (
                        viewModel.validCouponsToDisplayFor(
                            store
                        )
                    )

                    mainScope.launch {
                        ReloadStoreDetailAction(this@GJNearMeActivity)()
                    }
                }

                // Among stores offering any coupon to present, the nearest to the map's last known
                // position is picked by Location.distanceTo in metres; with store A at 1200 m and
                // B at 300 m, B is sorted first. Because that filter kept only stores where some
                // coupon is available, the lookup below finds a coupon and the non-null assertion
                // holds.
                couponsToPresent?.let { couponsToPresent ->
                    storeGroups.values
                        .flatten()
                        .filter { store ->
                            couponsToPresent.any { it.isAvailableIn(store) }
                        }
                        .map { store ->
                            store to Location("user").also {
                                it.latitude = storesMapLayout.lastLatLng.latitude
                                it.longitude = storesMapLayout.lastLatLng.longitude
                            }.distanceTo(Location(store.name).also {
                                it.latitude = store.latLng.latitude
                                it.longitude = store.latLng.longitude
                            })
                        }
                        .sortedBy { (_, distance) -> distance }
                        .firstOrNull()
                        ?.let { (store, _) ->
                            showStoreDetail(store)
                            couponsToPresent.firstOrNull { it.isAvailableIn(store) }.let {
                                mainScope.launch {
                                    PresentCouponAction(this@GJNearMeActivity, it!!)()
                                }
                            }
                        }
                }
            },
            { shopGroups ->

                horizontalNearMeShopsLayout.allSelectableInNearMe = (
                    shopGroups
                        .filter { it.selectableInNearMe }
                        .asSelectableList(selectedShop = viewModel.currentSelection?.shop)
                )

                // The vertical list reuses the horizontal strip's selectable shops, while each
                // group list is built separately from viewModel.shopGroups with the current group
                // marked as selected.
                shopsVerticalLayout.allSelectableInNearMe = horizontalNearMeShopsLayout.allSelectableInNearMe
                horizontalNearMeShopsLayout.allGroups = viewModel.shopGroups.asSelectableList(selectedShop = viewModel.currentSelection?.group)
                shopsVerticalLayout.allGroups = viewModel.shopGroups.asSelectableList(selectedShop = viewModel.currentSelection?.group)

                mainScope.launch {
                    ReloadNearMeShopsAction(this@GJNearMeActivity)()
                }
            },
            {

            })
    }

    /**
     * nextInt(9999) gives a request code from 0 to 9998, chosen once per activity instance.
     */
    private val locationPermissionRequestCode = Random().nextInt(9999)

    /**
     * Cart starts from a coroutine, cashback starts directly, home closes this activity, and any
     * other item id is ignored.
     */
    override fun onOtherMenuItemSelected(menuItem: MenuItem) {
        when (menuItem.itemId) {
            R.id.menu_item_cart -> {
                mainScope.launch {
                    showCartActivity()
                }
            }

            R.id.menu_item_cashback -> {
                showCashbackActivity()
            }

            R.id.menu_item_home -> {
                finish()
            }
        }
    }

    /**
     * Prefers the receipts-aware cart of the installed app and falls back to the instant-app cart;
     * when neither intent is available, nothing is started.
     */
    override fun showCartActivity() {
        with(
            DynamicFeatures.InstalledOnlyApp.Activities.ReceiptsAwareCart.newIntentIfAvailable(
                this
            )
                ?: DynamicFeatures.InstantAppOnly.Activities.Cart.newIntentIfAvailable(this)
        ) {
            this?.withNoAnimationFlag()?.startOn(this@GJNearMeActivity)
        }
    }

    /**
     * isFullUser == false holds only when credentials and their type are present and the user is
     * not a full user, so missing credentials lead to the receipts screen and not to login; an
     * unavailable intent starts nothing.
     */
    private fun showCashbackActivity() {
        // If user is not signed in, we need to show them the login screen first
        with(if (viewModel.credentialsLiveData.value?.type?.isFullUser == false) {
            DynamicFeatures.InstalledOnlyApp.Activities.Login.newIntentIfAvailable(this)
        } else {
            DynamicFeatures.InstalledOnlyApp.Activities.Receipts.newIntentIfAvailable(this)
        }) {
            this?.withNoAnimationFlag()?.startOn(this@GJNearMeActivity)
        }
    }

    override fun onSameMenuItemSelected() {
        // stay
    }

    /**
     * Both branches reload data and update the current location in a newly created MainScope;
     * without the fine location permission, the permission request is also made right after that
     * coroutine is launched.
     */
    internal fun handlePermissions() {
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            MainScope().launch {
                reloadData()
                storesMapLayout.updateCurrentLocationAndGet()
            }

            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), locationPermissionRequestCode
            )
        } else {

            MainScope().launch {
                reloadData()
                storesMapLayout.updateCurrentLocationAndGet()
            }
        }
    }


    /**
     * The map's shops are replaced with all shops keyed by id, so a later shop with the same id
     * overwrites an earlier one.
     */
    override fun reloadData() {
        super.reloadData()

        CoroutineScope(Dispatchers.Main.immediate).launch {
            storesMapLayout.shops = GJShop.suspendableAll().associateBy { it.id }
        }
    }


}
