/*
 * Drives the cart screen: a RecyclerView of selected coupons, a top layout with the total and mode
 * toggle, a bottom layout with the coupon count and user credentials, and an empty-state layout.
 * onCreate collects the views, wires their callbacks and seeds the view model's cart mode from the
 * intent. It then registers observers whose changes funnel into reloadDataOnModeChange and
 * reloadDataOnCouponsRelatedUIs. The mode toggle only posts to the view model, so the screen
 * updates through the observer. Subclasses decide what the bottom button does and can extend view
 * collection, setup and mode handling.
 */
package com.fenraria.common.activities.cart

import android.content.Intent

import com.fenraria.common.DynamicFeatures.InstalledOnlyApp.ActivitiesWithInputValues.ReceiptsAwareCart.CartMode
import com.fenraria.common.utils.asIndexGetOrNullFrom
import android.Manifest
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.fenraria.common.DynamicFeatures
import com.fenraria.common.R
import com.fenraria.common.activities.GJBottomNavigationBaseActivity
import com.fenraria.common.activities.startOn
import com.fenraria.common.activities.withNoAnimationFlag
import com.fenraria.common.activities.camera.GJCameraActivity
import com.fenraria.common.activities.cart.layouts.GJCartBottomLayout
import com.fenraria.common.activities.cart.layouts.GJCartTopLayout
import com.fenraria.common.activities.cart.layouts.GJNoCartItemsLayout
import com.fenraria.common.activities.nearme.GJNearMeActivity
import com.fenraria.common.components.adapters.GJCouponHorizontalRecyclerViewAdapter
import com.fenraria.common.models.common.GJMoneyAmount
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.models.dataSources.cart.GJCart
import com.fenraria.common.models.dataSources.cart.toggleSelectionFor
import com.fenraria.common.tracking.GJEventsManager
import permissions.dispatcher.ktx.constructPermissionsRequest
import java.util.Random

/**
 * Treats a null mode as CartMode.default.
 */
val CartMode?.getOrDefault: CartMode get() = this ?: CartMode.default

/**
 * Uses the shared request code, so a result handler can recognise this request by comparing
 * against sendReceiptAutomaticallyOnSuccessRequestCode.
 */
fun Intent.startWithSendReceiptAutomaticallyOnSuccessRequestCode(activity: GJBaseCartActivity) {
    activity.startActivityForResult(this, GJBaseCartActivity.sendReceiptAutomaticallyOnSuccessRequestCode)
}

/**
 * The extra is keyed by CartMode's simple class name and holds an ordinal. When the extra is
 * absent the default's ordinal is read, and a null lookup also ends at CartMode.default.
 */
internal fun Intent.getPreselectedCartMode(): CartMode =
    getIntExtra(CartMode::class.java.simpleName, CartMode.default.ordinal)
        .asIndexGetOrNullFrom(CartMode.values())
        .getOrDefault

abstract class GJBaseCartActivity : GJBottomNavigationBaseActivity() {

    companion object {
        const val kUUIDsOfPhotosTakenInThisSession = "kUUIDsOfPhotosTakenInThisSession"
        /**
         * Drawn lazily from 0 to 9998 the first time it is read, then fixed for the process, so
         * every caller sees the same code.
         */
        val sendReceiptAutomaticallyOnSuccessRequestCode: Int by lazy { Random().nextInt(9999) }
    }

    private lateinit var recyclerView: RecyclerView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var viewModel: ViewModel
    lateinit var cartTopLayout: GJCartTopLayout
    private lateinit var noCartItemsLayout: GJNoCartItemsLayout
    lateinit var cartBottomLayout: GJCartBottomLayout

    override val layoutId: Int? get() = R.layout.activity_cart
    override val navigationMenuItemId: Int get() = R.id.menu_item_cart

    override fun onSameMenuItemSelected() {
        recyclerView.scrollToPosition(0)
    }

    override fun onOtherMenuItemSelected(menuItem: MenuItem) {
        when (menuItem.itemId) {
            R.id.menu_item_home -> {
                finish()
            }
            R.id.menu_item_nearme -> {
                showNearMeActivity()
            }
            else -> {}
        }
    }

    private fun showNearMeActivity() {
        Intent(this, GJNearMeActivity::class.java).withNoAnimationFlag().startOn(this)
    }

    private val receiptCouponsAdapter = GJCouponHorizontalRecyclerViewAdapter()
    /**
     * Only Coupons has an adapter here. Any other mode gets null from this map, which leaves the
     * list without an adapter.
     */
    private val adapters = mapOf(
        DynamicFeatures.InstalledOnlyApp.ActivitiesWithInputValues.ReceiptsAwareCart.CartMode.Coupons to receiptCouponsAdapter
    )

    var ongoingMakeECommerceOrderUseCase: Any? = null

    private var firebaseAnalytics: FirebaseAnalytics? = null

    // Override me if need to
    open fun setupUIObjects() {
        cartBottomLayout.onTapOnCouponsPhotosButton = { onBottomButtonPressed() }
        // A tap on the empty-state view is handled like choosing Home in the bottom navigation,
        // which finishes this activity.
        noCartItemsLayout.onTap = {
            viewModel.cartModeLiveData.value.getOrDefault
            val item = navigationView.menu.findItem(R.id.menu_item_home)
            item?.let { onOtherMenuItemSelected(it) }
        }
        // Only posts the new mode. The cart-mode observer wired in onCreate then calls
        // reloadDataOnModeChange.
        cartTopLayout.onModeToggle = { mode ->
            viewModel.cartModeLiveData.postValue(mode)
        }
        setupCouponsRecyclerView()
    }

    /**
     * Must run before setupUIObjects and anything else that touches these lateinit views. An
     * override that skips super leaves them unassigned.
     */
    open fun collectUIObjects() {
        navigationView = findViewById(R.id.bottom_navigation_view)
        recyclerView = findViewById(R.id.cart_selected_coupons)
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
        cartTopLayout = findViewById(R.id.gj_layout_cart_top)
        noCartItemsLayout = findViewById(R.id.gj_layout_no_cart_item)
        cartBottomLayout = findViewById(R.id.gj_layout_cart_bottom)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        setToolbarTitle(getString(R.string.cart))

        // Views must be collected before setupUIObjects wires them. viewModel is assigned
        // afterwards, because the callbacks only read it when they run.
        collectUIObjects()
        setupUIObjects()

        viewModel = ViewModelProvider(this).get(ViewModel::class.java)
        // Seeded before wire, so the mode from the intent is in place when the observers register.
        viewModel.cartModeLiveData.value =
            intent.getPreselectedCartMode()

        // Observers, in order: coupons, selected shop, total, other amount, user credentials, cart mode, user config
        viewModel.wire(
            this,
            { reloadDataOnCouponsRelatedUIs() },
            { reloadDataOnModeChange(viewModel.cartModeLiveData.value) },
            { amount ->
                val total = amount ?: GJMoneyAmount.zero
                cartTopLayout.moneyAmount = total
                cartTopLayout.reloadData()
                cartBottomLayout.reloadData()
            },
            { cartBottomLayout.reloadData() },
            { credentials ->
                cartBottomLayout.userCredentials = credentials
                cartBottomLayout.reloadData()
                reloadDataOnCouponsRelatedUIs()
            },
            { mode -> reloadDataOnModeChange(mode) },
            { reloadDataOnModeChange(viewModel.cartModeLiveData.value) }
        )
        reloadData()
    }

    /**
     * Applies a mode to every cart view. It swaps the list adapter, passes the mode and selected
     * shop to the top layout, disables swipe-to-refresh, and updates the empty state from whether
     * any coupons exist.
     */
    open fun reloadDataOnModeChange(mode: DynamicFeatures.InstalledOnlyApp.ActivitiesWithInputValues.ReceiptsAwareCart.CartMode?) {

        val m = mode.getOrDefault
        cartBottomLayout.reloadData()
        recyclerView.let {
            // The adapter is replaced only when its class simple name differs from the one the
            // mode names. Repeated calls for the same mode therefore keep the current adapter
            // instance.
            if (it.adapter?.javaClass?.simpleName != m.adapterClassSimpleName) {
                val adapter = adapters[m]
                it.adapter = adapter
            }
        }
        cartTopLayout.cartMode = m
        cartTopLayout.shop = viewModel.selectedShop
        cartTopLayout.reloadData()
        swipeRefreshLayout.isEnabled = false
        noCartItemsLayout.mode = m
        noCartItemsLayout.hasItems = viewModel.coupons.isNotEmpty()
        noCartItemsLayout.reloadData()
    }

    abstract fun onBottomButtonPressed()

    /**
     * One-column grid showing the default mode's adapter. The decoration gives each item
     * smallMargin on the left and right, a full margin above the first item and below the last,
     * and half a margin elsewhere. With smallMargin 16, the first item's top is 16, adjacent items
     * meet at 8 + 8, and a single item gets 16 above and below.
     */
    private fun setupCouponsRecyclerView() {
        receiptCouponsAdapter.onCouponDeselectionRequested = { coupon -> onDeselectionRequestedFor(coupon) }
        receiptCouponsAdapter.showTrash = true
        recyclerView.apply {
            layoutManager = GridLayoutManager(this@GJBaseCartActivity, 1)
            adapter = adapters[DynamicFeatures.InstalledOnlyApp.ActivitiesWithInputValues.ReceiptsAwareCart.CartMode.default]
            addItemDecoration(
                object : RecyclerView.ItemDecoration() {
                    private val smallMargin = this@GJBaseCartActivity.resources.getDimension(R.dimen.small_margin).toInt()

                    override fun getItemOffsets(
                        outRect: Rect,
                        view: View,
                        parent: RecyclerView,
                        state: RecyclerView.State
                    ) {
                        super.getItemOffsets(outRect, view, parent, state)
                        val childAdapterPosition = parent.getChildAdapterPosition(view)
                        val top = if (childAdapterPosition == 0) smallMargin else smallMargin / 2
                        // With no adapter the item count is null and the comparison fails, so the
                        // bottom gets the half margin.
                        val bottom = if (childAdapterPosition == parent.adapter?.itemCount?.minus(1)) smallMargin else smallMargin / 2
                        outRect.set(
                            smallMargin,
                            top,
                            smallMargin,
                            bottom,
                        )
                    }
                }
            )
        }
    }

    /**
     * Pushes the view model's coupons into the adapter with a full refresh and updates the bottom
     * layout's count. The empty state is refreshed here only in Coupons mode.
     */
    fun reloadDataOnCouponsRelatedUIs() {
        receiptCouponsAdapter.coupons = viewModel.coupons
        receiptCouponsAdapter.notifyDataSetChanged()
        cartBottomLayout.couponsNumber = viewModel.coupons.size
        if (viewModel.cartModeLiveData.value.getOrDefault == DynamicFeatures.InstalledOnlyApp.ActivitiesWithInputValues.ReceiptsAwareCart.CartMode.Coupons) {
            noCartItemsLayout.hasItems = viewModel.coupons.isNotEmpty()
            noCartItemsLayout.reloadData()
        }
    }

    /**
     * Requests the camera permission. When a rationale is due, a dialog offers to open this app's
     * system settings page; once the permission is granted, GJCameraActivity is started.
     */
    fun showCameraActivity() {
        constructPermissionsRequest(
            Manifest.permission.CAMERA,
            onShowRationale = {
                AlertDialog.Builder(this)
                    .setTitle(R.string.camera_permission_refused_title)
                    .setMessage(R.string.camera_permission_refused_message)
                    .setPositiveButton(R.string.camera_permission_refused_positive_button) { _, _ ->
                        val intent = Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", packageName, null)
                        )
                        intent.startOn(this)
                    }
                    .setNegativeButton(R.string.camera_permission_refused_negative_button) { _, _ -> }
                    .setCancelable(true)
                    .show()
            },
            requiresPermission = {
                val intent = Intent(this, GJCameraActivity::class.java)
                intent.startOn(this, 0)
            }
        ).launch()
    }

    /**
     * Logs the checkout tap to Firebase Analytics and a receipt-submit event to GJEventsManager.
     */
    fun trackReceiptCreationRequested() {
        firebaseAnalytics?.logEvent(
            "Tap_OK_CHECKOUT",
            GJMap.withKeyValue("CART", "CHECKOUT").asBundle
        )
        GJEventsManager.track("Receipt", GJMap.withKeyValue("Submit", "Yes"))
    }

    private suspend fun trackReload(photoSize: Int) {
        GJEventsManager.track(
            "Receipt",
            GJMap.withKeyValue("Photos", photoSize).add(
                "Value",
                receiptCouponsAdapter.getCouponsDiscountValue().value.movePointLeft(2).toString()
            )
        )
    }

    fun trackCameraOpening() {
        GJEventsManager.track("Receipt", GJMap.withKeyValue("Add", "Yes"))
    }

    /**
     * A null coupon does nothing. Otherwise it toggles the coupon's selection in GJCart's current
     * value, which does nothing when that value is null, then refreshes the coupon views.
     */
    private fun onDeselectionRequestedFor(coupon: GJCoupon?) = coupon?.let {
        GJCart.liveData.value?.toggleSelectionFor(it.joinedId, GJCart.Companion.GJCouponSelectionOrigin.Unknown)
        reloadDataOnCouponsRelatedUIs()
    }

}
