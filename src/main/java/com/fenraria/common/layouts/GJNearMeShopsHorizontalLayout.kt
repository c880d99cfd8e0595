/*
 * Shows near-me shops and shop groups as a horizontal strip of selectable cards in a RecyclerView.
 * Every constructor inflates the layout, wires the adapter's tap callbacks to the public lambdas
 * and runs a first reload. Callers set the public collections and selection fields, then call
 * reloadData, which merges, orders and caps the items, hands them to the adapter and dispatches a
 * DiffUtil result. The size and margin helpers measure the rightmost fully visible card and fall
 * back to values derived from this view's size and the item decoration.
 */
package com.fenraria.common.layouts

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fenraria.common.ItemOffsetItemDecoration
import com.fenraria.common.R
import com.fenraria.common.activities.nearme.NearMeSelectableItem
import com.fenraria.common.activities.nearme.getSortedByPriority
import com.fenraria.common.adapters.GJSelectableNearMeShopRecyclerAdapter
import com.fenraria.common.components.GJLayout
import com.fenraria.common.components.GJSizeGetter
import com.fenraria.common.models.shops.GJSelectableNearMeShopsGroup
import com.fenraria.common.models.shops.GJSelectableShop

import kotlin.math.max

class GJNearMeShopsHorizontalLayout : GJLayout {
    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var itemOffsetItemDecoration: ItemOffsetItemDecoration

    var selectedShop: NearMeSelectableItem? = null
    var isOthersShopsButtonEnabled: Boolean = false

    var allSelectableInNearMe: Collection<GJSelectableShop> = emptySet()
    var allGroups: Collection<GJSelectableNearMeShopsGroup> = emptySet()
    var items: Collection<NearMeSelectableItem> = emptySet()

    var onShopItemSelected: ((NearMeSelectableItem) -> Unit)? = null
    var onTapOnOthersShop: ((NearMeSelectableItem?) -> Unit)? = null

    constructor(context: Context) : super(context) {
        createView()
    }

    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : super(context, attrs) {
        createView()
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        createView()
    }

    /**
     * Returns null when no card is fully visible (position -1) or the view holder at that position
     * is not laid out.
     */
    fun getRightestItemView(): View? {
        val rightestItemViewIndex: Int? = layoutManager
            .findLastCompletelyVisibleItemPosition().takeIf { it != -1 }
        return rightestItemViewIndex?.let {
            recyclerView.findViewHolderForLayoutPosition(it)?.itemView
        }
    }

    /**
     * The lambdas run on every call, so sizes follow the current layout. Without a visible card,
     * the width is split evenly by item count, clamped to at least 1 to avoid dividing by zero,
     * minus both side margins; for example, width 1000, 4 items and margin 10 give 1000 / 4 - 20 =
     * 230.
     */
    val itemViewSizeGetter by lazy {
        GJSizeGetter(
            widthGetter = {
                val divider = max(adapter.itemCount, 1)
                getRightestItemView()?.width ?: (width / divider - itemOffsetItemDecoration.smallSideMargin * 2)
            },
            heightGetter = {
                getRightestItemView()?.height
                    ?: (height - itemOffsetItemDecoration.topMargin - itemOffsetItemDecoration.bottomMargin)
            }
        )
    }

    /**
     * Falls back to the small side margin when no card is fully visible.
     */
    fun getRightestButtonLeftMargin()
            = getRightestItemView()?.left ?: itemOffsetItemDecoration.smallSideMargin

    private fun createView() {
        View.inflate(context, R.layout.gj_layout_nearme_shop_horizontal, this)
        recyclerView = findViewById(R.id.recycler_view)
        setupShopsRecyclerView()
        reloadData()
    }

    /**
     * Property initializers run after the superclass constructor and before each secondary
     * constructor body, so the adapter exists when createView runs.
     */
    private val adapter = GJSelectableNearMeShopRecyclerAdapter()
    private fun setupShopsRecyclerView() {
        adapter.onTapShopItem = {
            onShopItemSelected?.invoke(it)
        }
        adapter.onTapOtherShopsItem = {
            onTapOnOthersShop?.invoke(it)
        }

        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        itemOffsetItemDecoration = ItemOffsetItemDecoration(context)
        recyclerView.addItemDecoration(itemOffsetItemDecoration)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        // With no animator, diff updates are applied without item animations.
        recyclerView.itemAnimator = null
    }

    override fun reloadData() {
        super.reloadData()

        val isOthersShopsButtonEnabled = this.isOthersShopsButtonEnabled
        val selectedShop = this.selectedShop
        // The old list is captured before it is replaced, so that DiffUtil can compare it with the
        // new one.
        val previousItems = adapter.items
        // Groups come before single shops, and each entry wraps exactly one of them, with the
        // other left null.
        val items = allGroups.map {
            NearMeSelectableItem(null, it)
        } + allSelectableInNearMe.map {
            NearMeSelectableItem(it, null)
        }

        var sortedItems = items.getSortedByPriority().reversed()
        val maxItems = 5
        // Above five entries, the first five are kept and an entry with both fields null is
        // appended; for example, 8 entries become 6.
        if (sortedItems.size > maxItems) {
            sortedItems = sortedItems
                .take(maxItems)
                .toMutableList()
                .also {
                    it += NearMeSelectableItem(null, null)
                }
                .toList()
        }

        // The adapter state is updated before the diff is dispatched, so rebound rows read the new
        // list and selection.
        adapter.items = sortedItems
        adapter.selectedShop = selectedShop
        adapter.isOthersShopsButtonEnabled = isOthersShopsButtonEnabled

        val diffUtil = DiffUtil.calculateDiff(NearMeSelectableItem.Companion.DiffCallback(previousItems, sortedItems))
        diffUtil.dispatchUpdatesTo(adapter)
        adapter.reloadRighterItemView()
        // Forces item offsets to be recomputed for the new set of items.
        recyclerView.invalidateItemDecorations()
        Log.d(
            "GJNearMeShopsHorizontalLayout",
            "reloadData() with ${sortedItems.size} main shops and ${this.selectedShop ?: "NULL"} as selected shop id"
        )
    }
}
