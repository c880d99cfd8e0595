/*
 * Computes the spacing around each RecyclerView item in the coupon list, using a grid rule or a
 * list rule chosen by the shared layout setting. getItemOffsets finds the item's adapter position,
 * its view holder and the view types of up to three items above it. It passes these to
 * offsetsForGrid or offsetsForList, which return ((start, end), (top, bottom)) pixel pairs that
 * are then written into outRect. Coupon items and section titles get wider side margins, and
 * larger top or bottom gaps mark where a run of coupons begins and ends.
 */
package com.fenraria.common.viewHolders

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenraria.common.R
import com.fenraria.common.adapters.GJSelectableCouponAdapter.Companion.ItemViewsType
import com.fenraria.common.adapters.GJSelectableCouponAdapter.Companion.Type
import com.fenraria.common.components.itemDecorations.GJBaseRecyclerViewItemDecoration
import com.fenraria.common.utils.GJSharedSettings

internal class ItemOffsetDecoration (context: Context) : GJBaseRecyclerViewItemDecoration() {

    private val smallestMargin: Int
    private val externalSideMargin: Int
    private val smallMargin: Int

    /**
     * All three margins are read once, from dimension resources of the context given at
     * construction, so later theme or configuration changes are not picked up by this instance.
     */
    init {
        smallestMargin = dimenFromContext(context, R.dimen.smallest_margin)
        // The outer side margin is the normal margin plus the smallest one; e.g. if normal is 16
        // px and smallest is 4 px, the outer side margin is 20 px.
        externalSideMargin = dimenFromContext(context, R.dimen.normal_margin) + smallestMargin
        smallMargin = dimenFromContext(context, R.dimen.small_margin)
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)

        val indexOfItemViewFromParent = indexOfItemViewFrom(parent, view)
        // Without an adapter the count is 0.
        val itemCount = parent.adapter?.itemCount ?: 0

        val viewHolderForAdapterPosition = if (indexOfItemViewFromParent == null) {
            null
        } else {
            // The lookup returns null when no holder is laid out at that position yet, in which
            // case neither the coupon rules nor the section-title rules apply.
            parent.findViewHolderForAdapterPosition(indexOfItemViewFromParent)
        }

        val threeItemViewTypesBeforeThisViewHolder = if (indexOfItemViewFromParent == null) {
            null
        } else {
            // The set drops repeated view types and keeps the order of the items above, index-1
            // first; raw values that ItemViewsType.fromRawValue does not map are removed, so the
            // list holds zero to three entries.
            setOf(
                parent.adapter?.getItemViewType(indexOfItemViewFromParent - 1),
                parent.adapter?.getItemViewType(indexOfItemViewFromParent - 2),
                parent.adapter?.getItemViewType(indexOfItemViewFromParent - 3)
            ).map { ItemViewsType.fromRawValue(it) }.filterNotNull()
        } ?: listOf()

        // An unset layout setting falls back to the grid rule.
        val offsetsValuesPair = when(GJSharedSettings.couponItemViewsLayoutLiveData.value ?: Type.Grid) {
            Type.Grid -> {
                offsetsForGrid(
                    indexOfItemViewFromParent,
                    itemCount,
                    parent.layoutManager,
                    viewHolderForAdapterPosition,
                    threeItemViewTypesBeforeThisViewHolder
                )

            }
            Type.List -> {
                offsetsForList(
                    indexOfItemViewFromParent,
                    itemCount,
                    viewHolderForAdapterPosition,
                    threeItemViewTypesBeforeThisViewHolder
                )
            }
        }

        // outRect.set takes left, top, right, bottom, so start becomes the left edge and end
        // becomes the right edge.
        outRect.set(
            offsetsValuesPair.first.first,
            offsetsValuesPair.second.first,
            offsetsValuesPair.first.second,
            offsetsValuesPair.second.second
        )
    }

    private fun offsetsForList(
        indexOfItemViewFromParent: Int?,
        itemCount: Int,
        viewHolderForAdapterPosition: RecyclerView.ViewHolder?,
        threeItemViewTypesBeforeThisViewHolder: List<ItemViewsType>
    ): Pair<Pair<Int, Int>, Pair<Int, Int>> {
        // True for every coupon holder, whatever its position in the list.
        val isLastItemAsCouponItemView = viewHolderForAdapterPosition is GJSelectableCouponItemViewHolder
        // True when a coupon item sits at one of the last two positions; e.g. with itemCount 10,
        // positions 8 and 9 qualify and get the larger bottom gap.
        val isSecondToLastItemAsCouponItemView = isLastItemAsCouponItemView
                && indexOfItemViewFromParent != null && indexOfItemViewFromParent == itemCount - 1
                || isLastItemAsCouponItemView
                && indexOfItemViewFromParent != null && indexOfItemViewFromParent == itemCount - 2
        // In list mode every item gets the outer margin on both sides.
        val itemOffsetStart = externalSideMargin
        val itemOffsetEnd = externalSideMargin

        // The first entry is the item directly above when that item's type is recognised; a coupon
        // placed right under a header gets the larger top gap.
        val isRightBeforeACouponItemViewItem =
            threeItemViewTypesBeforeThisViewHolder.firstOrNull() == ItemViewsType.Header
                    && isLastItemAsCouponItemView
        val itemOffsetTop = if (isRightBeforeACouponItemViewItem) smallMargin else smallestMargin
        val itemOffsetBottom = if (isSecondToLastItemAsCouponItemView) smallMargin else smallestMargin

        return Pair(
            Pair(itemOffsetStart, itemOffsetEnd),
            Pair(itemOffsetTop, itemOffsetBottom)
        )
    }

    private fun offsetsForGrid(
        indexOfItemViewFromParent: Int?,
        itemCount: Int,
        layoutManager: RecyclerView.LayoutManager?,
        viewHolderForAdapterPosition: RecyclerView.ViewHolder?,
        threeItemViewTypesBeforeThisViewHolder: Collection<ItemViewsType>
    ): Pair<Pair<Int, Int>, Pair<Int, Int>> {
        // With a GridLayoutManager, span index 0 marks the first column; any other layout manager,
        // or a null index, counts as not first in span.
        val isFirstInSpanForGridWhenGridLayout = indexOfItemViewFromParent != null
                && indexOfItemViewFromParent > -1
                && (layoutManager as? GridLayoutManager)?.let {
            it.spanSizeLookup?.getSpanIndex(indexOfItemViewFromParent, it.spanCount) == 0
        } ?: false

        val isLastItemAsCouponItemView = viewHolderForAdapterPosition is GJSelectableCouponItemViewHolder
        val isSecondToLastItemAsCouponItemView = isLastItemAsCouponItemView
                && indexOfItemViewFromParent != null && indexOfItemViewFromParent == itemCount - 1
                || isLastItemAsCouponItemView
                && indexOfItemViewFromParent != null && indexOfItemViewFromParent == itemCount - 2


        // A coupon counts as the first of its run when a header is among the preceding types or
        // when fewer than three distinct recognised types were found.
        val isFirstCouponItemViewItem =
            isLastItemAsCouponItemView
                    && (threeItemViewTypesBeforeThisViewHolder.contains(ItemViewsType.Header)
                    || threeItemViewTypesBeforeThisViewHolder.size <= 2)

        val sectionTitleViewHolder = viewHolderForAdapterPosition is SectionTitleViewHolder

        // With two spans, a coupon in the first column gets the outer start and small end margins,
        // and one in the second column gets small start and outer end, so the gap between the
        // columns is two small margins; section titles get the outer margin on both sides, and all
        // other items get small margins.
        val itemOffsetStart = if (isFirstInSpanForGridWhenGridLayout && isLastItemAsCouponItemView || sectionTitleViewHolder) {
            externalSideMargin
        } else smallMargin

        val itemOffsetEnd = if (!isFirstInSpanForGridWhenGridLayout && isLastItemAsCouponItemView || sectionTitleViewHolder) {
            externalSideMargin
        } else smallMargin

        // Top and bottom default to the smallest margin; the first coupons and the last two
        // coupons of a run get the small margin instead.
        val itemOffsetTop = if (isFirstCouponItemViewItem) smallMargin else smallestMargin
        val itemOffsetBottom = if (isSecondToLastItemAsCouponItemView) smallMargin else smallestMargin

        return Pair(
            Pair(itemOffsetStart, itemOffsetEnd),
            Pair(itemOffsetTop, itemOffsetBottom)
        )
    }
}
