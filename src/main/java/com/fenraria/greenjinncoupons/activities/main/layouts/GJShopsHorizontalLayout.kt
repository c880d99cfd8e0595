/*
 * Keeps a RecyclerView grid in step with this view's public properties (mainShops, selectedShop,
 * isOthersShopsButtonEnabled). Setting those properties does nothing alone; reloadData copies them
 * into the adapter, dispatches a DiffUtil diff and sets the grid's span count to the new item
 * count. Taps reported by the adapter go straight to the two callback properties.
 * itemViewSizeGetter and getRightestButtonLeftMargin measure the last fully visible item and fall
 * back to estimates from this view's size and the decoration margins. Every constructor runs
 * createView, which must finish before anything touches layoutManager or recyclerView.
 */
package com.fenraria.greenjinncoupons.activities.main.layouts

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenraria.common.ItemOffsetItemDecoration
import com.fenraria.common.components.GJLayout
import com.fenraria.common.components.GJSizeGetter
import com.fenraria.common.models.shops.GJSelectableShop
import com.fenraria.common.models.shops.GJShop
import com.fenraria.common.models.shops.asSelectableList
import com.fenraria.common.models.shops.sortedByPriority
import com.fenraria.greenjinncoupons.R
import com.fenraria.greenjinncoupons.activities.main.adapters.GJSelectableShopRecyclerAdapter

/**
 * Layout showing the main shops as a single row of card views inside a RecyclerView.
 * The grid span count follows the number of items, so every item gets the same share of the width.
 * onShopItemSelected and onTapOnOthersShop are invoked when a shop item or the Others shops
 * item is tapped.
 */

class GJShopsHorizontalLayout : GJLayout {

    /**
     * Both lateinit fields are assigned only by createView and setupShopsRecyclerView, so reading
     * them earlier throws.
     */
    private lateinit var layoutManager: GridLayoutManager
    private lateinit var recyclerView: RecyclerView
    lateinit var itemOffsetItemDecoration: ItemOffsetItemDecoration
    /**
     * Read only by reloadData, which shows the shops in the reverse of sortedByPriority order.
     */
    var mainShops: Collection<GJShop> = setOf()
    /**
     * It's the forced show the Others button shop visibility
     */
    var isOthersShopsButtonEnabled: Boolean = false
    val adapter = GJSelectableShopRecyclerAdapter()
    var selectedShop: GJSelectableShop? = null
    var onShopItemSelected: ((GJSelectableShop) -> Unit)? = null
    var onTapOnOthersShop: ((GJSelectableShop?) -> Unit)? = null
    /**
     * The lazy block builds the lambdas once, but each lambda measures again on every call.
     * Example width fallback: a 1000px wide view with 4 items and smallSideMargin 8 gives 1000 / 4
     * - 2 * 8 = 234, using integer division. An empty adapter counts as 1 item, so the division
     * never sees zero.
     */
    val itemViewSizeGetter: GJSizeGetter by lazy {
        val width: () -> Int = {
            var itemCount = if (adapter.itemCount > 0) adapter.itemCount else 1
            val rightestItem = getRightestItemView()
            rightestItem?.width ?: (this@GJShopsHorizontalLayout.width / itemCount - 2 * itemOffsetItemDecoration.smallSideMargin)
        }
        val height: () -> Int = {
            val rightestItem = getRightestItemView()
            rightestItem?.height ?: (this@GJShopsHorizontalLayout.height - itemOffsetItemDecoration.topMargin - itemOffsetItemDecoration.bottomMargin)
        }
        GJSizeGetter(width, height)
    }

    /**
     * Returns null when no item is completely visible (position -1) or when that position has no
     * laid-out view holder.
     */
    fun getRightestItemView(): View? {
        return layoutManager.findLastCompletelyVisibleItemPosition().takeIf { it != -1 }
            ?.let { recyclerView.findViewHolderForLayoutPosition(it) }
            ?.itemView
    }

    /**
     * Uses the left edge of the last visible item, or smallSideMargin when there is no such item.
     */
    fun getRightestButtonLeftMargin(): Int {
        return getRightestItemView()?.left ?: itemOffsetItemDecoration.smallSideMargin
    }

    constructor(context: Context) : super(context) {
        createView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        createView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        createView()
    }

    private fun createView() {
        inflate(context, R.layout.gj_layout_shop_horizontal, this)
        recyclerView = findViewById(R.id.recycler_view)
        setupShopsRecyclerView()
        // Runs once with the default empty shops, so the grid starts with a valid state.
        reloadData()
    }

    private fun setupShopsRecyclerView() {
        adapter.onTapShopItem = {
            onShopItemSelected?.invoke(it)
        }
        adapter.onTapOtherShopsItem = {
            onTapOnOthersShop?.invoke(it)
        }
        // Starts with one span; reloadData later resizes it to the item count.
        layoutManager = GridLayoutManager(context, 1)
        itemOffsetItemDecoration = ItemOffsetItemDecoration(context)
        recyclerView.addItemDecoration(itemOffsetItemDecoration)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        // With no item animator, diff updates are applied without change animations.
        recyclerView.itemAnimator = null
    }

    override fun reloadData() {
        super.reloadData()
        // Old adapter values are captured before they are overwritten, because both the diff and
        // the last-item reload check compare old against new.
        val oldIsForcedVisibilityOfOthersButtonEnabled = adapter.isOthersShopsButtonEnabled
        val newIsForcedVisibilityOfOthersButtonEnabled = isOthersShopsButtonEnabled
        val oldSelectedShop = adapter.selectedShop
        val newSelectedShop = selectedShop

        val oldItems = adapter.shops
        val newItems = mainShops
             .asSelectableList(newSelectedShop)
            .sortedByPriority
            .reversed()
        adapter.shops = newItems
        adapter.selectedShop = newSelectedShop
        adapter.isOthersShopsButtonEnabled = newIsForcedVisibilityOfOthersButtonEnabled
        // Read after the adapter's properties are set, so it reflects the new state. The span
        // count is clamped to at least 1 because GridLayoutManager rejects a span count below 1.
        val itemCount = adapter.itemCount
        val newItemCount: Int =  itemCount.run {
            if (this <= 0)
                1
            else
                this
        }
        // Gets the unclamped count, so an empty adapter can be detected.
        val haveToReloadAlsoRighterItemView = haveToReloadAlsoRighterItemView(
            oldIsForcedVisibilityOfOthersButtonEnabled,
            newIsForcedVisibilityOfOthersButtonEnabled,
            itemCount,
            oldSelectedShop,
            newSelectedShop,
        )
        // The diff is dispatched after adapter.shops already holds newItems, so the notifications
        // match the adapter's data.
        val diffResult: DiffUtil.DiffResult =
            DiffUtil.calculateDiff(GJSelectableShop.Companion.DiffCallback(oldItems, newItems))
        diffResult.dispatchUpdatesTo(adapter)
        if (haveToReloadAlsoRighterItemView) {
            // Runs after the diff, so the last item's refresh is applied on top of the dispatched
            // changes.
            adapter.reloadRighterItemView()
        }
        layoutManager.apply {
            // Going from 3 to 4 items changes spanCount from 3 to 4, and reassigning the layout
            // manager forces a new layout. When the count is unchanged, the block returns early
            // and the layout is left alone.
            if (this.spanCount == newItemCount) return@apply
            this.spanCount = newItemCount
            recyclerView.layoutManager = layoutManager
        }
        // The decoration offsets are recomputed because they may depend on the new positions.
        recyclerView.invalidateItemDecorations()
        Log.d("GJShopsHorizontalLayout", "reloadData() with ${newItems.size} main shops and ${selectedShop?.id ?: "NULL"} as selected shop id")
    }

    /**
     * Tells whether the last card view has to be reloaded after the shops list changed.
     */
    private fun haveToReloadAlsoRighterItemView(
        oldIsForcedVisibilityOfOthersButtonEnabled: Boolean,
        newIsForcedVisibilityOfOthersButtonEnabled: Boolean,
        newItemCount: Int,
        oldSelectedShop: GJSelectableShop?,
        newSelectedShop: GJSelectableShop?
    ): Boolean {
        if (newIsForcedVisibilityOfOthersButtonEnabled != oldIsForcedVisibilityOfOthersButtonEnabled) {
            // toggling the Others button always changes the last card view
            return true
        }
        // With no items there is no last card to refresh.
        if (newItemCount <= 0) {
            return false
        }
        // Example: the selection moves from a shop with groupingKey "other" to null. The ids
        // differ, so the result is true. If the same shop stays selected, the result is false.
        val isNewSelectionAnOtherShopsButton =
            oldSelectedShop?.groupingKey == "other" ||
                    newSelectedShop?.groupingKey == "other"
        // reload only when an "other" shop is involved and the selection changed
        return isNewSelectionAnOtherShopsButton && oldSelectedShop?.id != newSelectedShop?.id
    }
}
