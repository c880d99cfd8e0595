/*
 * Shows selectable coupons in a grid RecyclerView inside a swipe-to-refresh container, with a text
 * view shown when there are no coupons. Construction inflates the layout, routes adapter events to
 * the public callback properties, installs the grid layout manager and loads data once. Callers
 * set coupons, selectedShop and selectableCouponAdapterType, then call reloadData to push them
 * into the adapter. A new span count takes effect only after updateLayoutManager is called,
 * because reloadData does not rebuild the layout manager.
 */
package com.fenraria.common.layouts

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fenraria.common.R
import com.fenraria.common.adapters.GJSelectableCouponAdapter
import com.fenraria.common.components.GJLayout
import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.models.coupons.GJSelectableCoupon
import com.fenraria.common.models.shops.GJSelectableShop
import com.fenraria.common.viewHolders.ItemOffsetDecoration

class GJCouponsGridLayout : GJLayout {
    constructor(context: Context) : super(context) {
        createView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        createView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        createView()
    }

    /**
     * Assigned in collectUIObjects during construction, so members that read them run only after
     * they are set.
     */
    private lateinit var recyclerView: RecyclerView
    private lateinit var noCouponsTextView: TextView

    var swipeRefreshLayout: SwipeRefreshLayout? = null
        private set

    private val couponItemsAdapter = GJSelectableCouponAdapter()
    var selectableCouponAdapterType: GJSelectableCouponAdapter.Companion.Type = GJSelectableCouponAdapter.Companion.Type.Grid

    var onCouponItemToggle: ((GJCoupon) -> Unit)? = null
    var onShareRequested: ((GJCoupon) -> Unit)? = null
    var onInfoRequested: ((GJCoupon) -> Unit)? = null

    var selectedShop: GJSelectableShop? = null
    var coupons: Collection<GJSelectableCoupon>? = null

    /**
     * Setting 120 gives the list a bottom padding of 120 and lets items scroll into that area.
     * Setting 0 removes the padding and turns clipping back on.
     */
    var bottomOverScroll = 0
        set(value) {
            field = value
            // Clipping is off while a bottom padding is set.
            recyclerView.clipToPadding = value == 0
            recyclerView.setPadding(
                recyclerView.paddingLeft,
                recyclerView.paddingTop,
                recyclerView.paddingRight,
                value
            )
        }

    var onSwipeToRefresh: (() -> Unit)? = null

    /**
     * True once the adapter holds at least one item of any view type.
     */
    val isReady: Boolean get() = couponItemsAdapter.itemCount > 0

    private fun createView() {
        View.inflate(context, R.layout.gj_layout_coupons_grid, this)

        collectUIObjects()

        swipeRefreshLayout?.setOnRefreshListener {
            onSwipeToRefresh?.invoke()
        }

        recyclerView.itemAnimator = DefaultItemAnimator().apply {
            removeDuration = 0
            moveDuration = 0
            addDuration = 0
        }

        // Each lambda reads the property when the event fires, so callbacks assigned after
        // construction still receive events. A null property drops the event.
        couponItemsAdapter.onInfoRequested = { coupon -> onInfoRequested?.invoke(coupon) }
        couponItemsAdapter.onCouponItemToggle = { coupon -> onCouponItemToggle?.invoke(coupon) }
        couponItemsAdapter.onShareRequested = { coupon -> onShareRequested?.invoke(coupon) }

        updateLayoutManager()
        recyclerView.addItemDecoration(ItemOffsetDecoration(recyclerView.context))
        recyclerView.adapter = couponItemsAdapter
        recyclerView.clipToPadding = true
        recyclerView.itemAnimator = null

        reloadData()
    }

    private fun collectUIObjects() {
        recyclerView = findViewById(R.id.recycler_view)
        noCouponsTextView = findViewById(R.id.text_view_no_coupons)
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
    }

    fun updateLayoutManager(): GridLayoutManager {
        val layoutManager = GridLayoutManager(context, selectableCouponAdapterType.spanCount)
        // Asks the adapter for the view type at each position. With a span count of 2, a header
        // fills a whole row and coupons sit two to a row.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val itemViewsType = couponItemsAdapter.itemViewsTypeAt(position)

                // headers take the whole row, every other item a single span
                return if (itemViewsType == GJSelectableCouponAdapter.Companion.ItemViewsType.Header) layoutManager.spanCount else 1
            }
        }

        recyclerView.layoutManager = layoutManager

        // Item offsets depend on the span arrangement, so decorations are recomputed for the new
        // manager.
        recyclerView.invalidateItemDecorations()

        return layoutManager
    }

    override fun reloadData() {
        super.reloadData()

        couponItemsAdapter.selectableCouponAdapterType = selectableCouponAdapterType
        // A null collection reaches the adapter as an empty set. The empty-state text below
        // appears only for an empty non-null collection, so null keeps it hidden.
        couponItemsAdapter.coupons = coupons ?: emptySet()
        couponItemsAdapter.selectedShop = selectedShop
        couponItemsAdapter.reloadData()

        noCouponsTextView.visibility = if (coupons?.isEmpty() == true) View.VISIBLE else View.GONE

        render()
    }

    /**
     * Returns Unit when a scroll to the top starts. Returns null when there is no adapter or it
     * has no items, because the -1 fallback fails the > 0 test.
     */
    fun scrollToTop(): Unit? {
        if ((recyclerView.adapter?.itemCount ?: -1) > 0) {
            recyclerView.smoothScrollToPosition(0)
            return Unit
        }
        return null
    }
}
