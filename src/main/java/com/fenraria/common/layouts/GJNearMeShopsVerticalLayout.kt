/*
 * Shows near-me shops and shop groups as one vertical, scrolling list and reports taps on its
 * items. Each constructor inflates the layout, wires the RecyclerView to the adapter, and then
 * calls reloadData. reloadData merges the groups and shops into one list, orders it by priority,
 * reverses it and drops five entries. It then gives the list to the adapter and applies a diff
 * from the old list. render copies the optional margins into the parent FrameLayout's params.
 */
package com.fenraria.common.layouts

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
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
import com.fenraria.common.utils.calculate

class GJNearMeShopsVerticalLayout : GJLayout {
    private lateinit var itemOffsetItemDecoration: ItemOffsetItemDecoration
    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutManager: LinearLayoutManager
    var selectedShop: NearMeSelectableItem? = null

    /**
     * Read only when a tap happens, so it can be set after construction; while null, taps do
     * nothing.
     */
    var onShopItemSelected: ((item: NearMeSelectableItem) -> Unit)? = null
    var allSelectableInNearMe: Collection<GJSelectableShop> = emptySet()
    var allGroups: Collection<GJSelectableNearMeShopsGroup> = emptySet()
    var items: Collection<NearMeSelectableItem> = emptySet()

    private val adapter: GJSelectableNearMeShopRecyclerAdapter =
        GJSelectableNearMeShopRecyclerAdapter()

    /**
     * A null margin counts as 0 in render.
     */
    var topMargin: Int? = null
    var leftMargin: Int? = null
    var numberOfColumns = 5
    /**
     * Passed to the adapter on each reloadData, so a new value takes effect only on the next
     * reload.
     */
    var sizeGetter: GJSizeGetter? = null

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

        /**
         * reloadData runs here while the collections are still their empty defaults, so the list
         * starts empty. Callers must set allGroups and allSelectableInNearMe and then call
         * reloadData again.
         */
        private fun createView() {
            inflate(context, R.layout.gj_layout_nearme_shop_vertical, this)
            recyclerView = findViewById(R.id.recycler_view)
            setupShopsRecyclerView()
            reloadData()
        }

        private fun setupShopsRecyclerView() {
            adapter.apply {
                // The lambda looks up onShopItemSelected on each tap, not once when it is built.
                onTapShopItem = { item: NearMeSelectableItem ->
                    onShopItemSelected?.invoke(
                        item
                    )
                }
                isVertical = true
            }

            itemOffsetItemDecoration = VerticalItemOffsetItemDecoration(context)
            recyclerView.apply {
                addItemDecoration(itemOffsetItemDecoration)
                // The qualified this is needed because inside recyclerView.apply a plain
                // layoutManager refers to the RecyclerView's own property.
                this@GJNearMeShopsVerticalLayout.layoutManager = LinearLayoutManager(
                    this@GJNearMeShopsVerticalLayout.context,
                    LinearLayoutManager.VERTICAL,
                    false
                )

                this.layoutManager = this@GJNearMeShopsVerticalLayout.layoutManager
                this.adapter = this@GJNearMeShopsVerticalLayout.adapter
                // With no animator, the diff updates below change the rows without animation.
                itemAnimator = null
            }
        }

        override fun reloadData() {
            super.reloadData()
            adapter.itemViewsSizeGetter = sizeGetter

            // Kept before replacement so the diff can compare the previous contents with the new
            // list.
            val oldItems = adapter.items

            val screenHeight = getPhysicalScreenRectDp(context).height()

            // the first five items of the reversed priority order are left out
            val count = 5
            // Groups become items with a null shop, and shops become items with a null group. For
            // example, 3 groups and 4 shops give 7 items, and after the drop 2 remain; with five
            // or fewer items the list is empty.
            val list = (
                allGroups.map { NearMeSelectableItem(shop = null, group = it) } +
                        allSelectableInNearMe.map { NearMeSelectableItem(
                            shop = it,
                            group = null
                        ) }
            ).getSortedByPriority().reversed().drop(count)


            adapter.items = list

            (
                NearMeSelectableItem.Companion.DiffCallback(oldItems, adapter.items)
            ).calculate().dispatchUpdatesTo(adapter)

        }

        override fun render() {
            super.render()
            (layoutParams as? FrameLayout.LayoutParams)?.let { params ->
                var _topMargin = topMargin ?: 0
                var _leftMargin = leftMargin ?: 0
                // The params are written only when a value differs from the wanted margin.
                if (params.topMargin != _topMargin || params.leftMargin != _leftMargin) {
                    if (params.topMargin != _topMargin)
                        params.topMargin = _topMargin
                    if (params.leftMargin != _leftMargin)
                        params.leftMargin = _leftMargin
                }
            }
        }
}
