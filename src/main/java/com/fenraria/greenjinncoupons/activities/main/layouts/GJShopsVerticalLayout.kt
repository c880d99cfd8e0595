/*
 * Shows shops in a grid whose cells are reordered so the list reads down the columns, starting
 * from the right. Callers set the public properties and then call reloadData. That call sorts and
 * lays out the shops into the adapter and dispatches a diff of the old and new contents. render
 * applies the stored top margin to FrameLayout parameters, and taps reach onShopItemSelected
 * through the adapter.
 */
package com.fenraria.greenjinncoupons.activities.main.layouts

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenraria.common.ItemOffsetItemDecoration
import com.fenraria.common.components.GJLayout
import com.fenraria.common.components.GJSizeGetter
import com.fenraria.common.layouts.getPhysicalScreenRectDp
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.shops.GJSelectableShop
import com.fenraria.common.models.shops.GJShop
import com.fenraria.common.models.shops.asSelectableList
import com.fenraria.common.models.shops.sortedByPriority
import com.fenraria.common.utils.calculate
import com.fenraria.greenjinncoupons.R
import com.fenraria.greenjinncoupons.activities.main.adapters.GJSelectableShopRecyclerAdapter
import kotlin.math.roundToInt

class GJShopsVerticalLayout : GJLayout {
    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutManager: GridLayoutManager
    private lateinit var itemOffsetItemDecoration: ItemOffsetItemDecoration
    /**
     * Initialized with the field, so it already exists when a constructor body calls createView;
     * the lateinit fields above are assigned there.
     */
    private val adapter = GJSelectableShopRecyclerAdapter()

    var sizeGetter: GJSizeGetter? = null

    /**
     * Read only when the layout manager is built during construction, so assigning it afterwards
     * leaves the span count unchanged.
     */
    var numberOfColumns: Int = 5
    var couponsCountForOtherShops: Map<Int, Int> = mapOf()
    var shops: Collection<GJShop> = emptySet()
    var selectedShop: GJShop? = null
    var onShopItemSelected: ((GJSelectableShop) -> Unit)? = null

    var topMargin: Int? = null
    var leftMargin: Int? = null

    constructor(context: Context) : super(context) {
        createView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        createView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        createView()
    }

    private fun createView() {
        View.inflate(context, R.layout.gj_layout_shop_vertical, this)

        recyclerView = findViewById(R.id.recycler_view)
        setupShopsRecyclerView()

        // The first diff runs here with the default empty shops and a null sizeGetter.
        reloadData()
    }

    private fun setupShopsRecyclerView() {
        // The lambda reads onShopItemSelected at tap time, so the callback can be assigned after
        // construction.
        adapter.onTapShopItem = { onShopItemSelected?.invoke(it) }

        itemOffsetItemDecoration = VerticalItemOffsetItemDecoration(context)
        recyclerView.addItemDecoration(itemOffsetItemDecoration)

        layoutManager = GridLayoutManager(context, numberOfColumns)
        recyclerView.layoutManager = layoutManager

        recyclerView.adapter = adapter

        // Without an item animator, the diff updates dispatched in reloadData apply without change
        // animations.
        recyclerView.itemAnimator = null
    }

    override fun reloadData() {
        super.reloadData()

        adapter.itemViewsSizeGetter = sizeGetter

        // The old values are captured before being overwritten so the diff below can compare the
        // previous contents with the new ones.
        val oldShops = adapter.shops
        val oldCouponsCountForOtherShops = adapter.couponsCountForOtherShops

        adapter.couponsCountForOtherShops = couponsCountForOtherShops
        // maxNumberOfItem is how many rows fit: screen height in dp divided by item height, e.g.
        // 800 / 100 = 8. With no sizeGetter it divides by 1. The priority-sorted list is reversed
        // before the reordering.
        adapter.shops = sortedForVerticalColumnsUI(
            items = shops.asSelectableList(selectedShop).sortedByPriority.reversed(),
            maxNumberOfItem = (getPhysicalScreenRectDp(context).height() / (sizeGetter?.height?.toFloat() ?: 1f)).roundToInt()
        )

        // Dispatching the computed diff sends granular insert, remove and change notifications
        // instead of a full reload.
        GJSelectableShop.Companion.DiffCallback(
            oldShops, adapter.shops,
            oldCouponsCountForOtherShops, adapter.couponsCountForOtherShops
        ).calculate().dispatchUpdatesTo(adapter)
    }

    override fun render() {
        super.render()

        // Without FrameLayout parameters there are no margins to adjust, so nothing is rendered.
        val layoutParams = layoutParams as? FrameLayout.LayoutParams ?: return
        val topMargin = topMargin ?: 0

        if (layoutParams.topMargin == topMargin && layoutParams.leftMargin == topMargin) {
            return
        }

        if (layoutParams.topMargin != topMargin) {
            layoutParams.topMargin = topMargin
        }

        if (layoutParams.leftMargin != topMargin) {
            layoutParams.leftMargin = 0
        }
    }

    // Reorders the items so that a 5-column grid shows them column by column, right to left,
    // padding empty cells with placeholder shops.
    private fun sortedForVerticalColumnsUI(items: List<GJSelectableShop>, maxNumberOfItem: Int): List<GJSelectableShop> {
        if (items.isEmpty()) { return items }
        if (maxNumberOfItem <= 0) { return items }

        val newItems = mutableListOf<GJSelectableShop>()

        // Each chunk becomes one column. For seven items and 3 rows the chunks are [A,B,C],
        // [D,E,F], [G]. Row 0 then becomes placeholder, placeholder, G, D, A, so the first chunk
        // lands in the rightmost column.
        val list = items.chunked(maxNumberOfItem)
        // The output always has rows × 5 cells, so only the first maxNumberOfItem × 5 items
        // appear.
        val maxCount = maxNumberOfItem * 5

        for (i in 0 until maxCount) {
            val indexOfRow = i / 5
            val indexOfColumn = 5 - (i % 5) - 1
            // Cells whose column chunk or row is missing get a placeholder shop with id -1.
            val item = list.getOrNull(indexOfColumn)?.getOrNull(indexOfRow)
                ?: GJSelectableShop(GJMap.withKeyValue("id", -1))

            newItems.add(item)
        }

        return newItems
    }
}
