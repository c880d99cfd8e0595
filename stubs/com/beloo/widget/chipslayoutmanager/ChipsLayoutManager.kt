// Stands in for com.beloo.widget:ChipsLayoutManager (not served here): a RecyclerView layout manager that flows its
// items into rows (left to right, a new row when the next item no longer fits), packs each row in its middle,
// places each item inside its row by its gravity, and scrolls vertically.
package com.beloo.widget.chipslayoutmanager

import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver

class ChipsLayoutManager private constructor() : RecyclerView.LayoutManager() {

    private var childGravity = Gravity.CENTER_VERTICAL
    private var gravityResolver: IChildGravityResolver? = null
    private var scrollingEnabled = true

    /** Each item's frame (margins included) in content coordinates, and the content's height. */
    private var frames = listOf<Rect>()
    private var contentHeight = 0
    private var scrollOffset = 0

    override fun generateDefaultLayoutParams() =
        RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    override fun isAutoMeasureEnabled() = true

    override fun canScrollVertically() = scrollingEnabled

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        detachAndScrapAttachedViews(recycler)
        frames = flow(recycler, state.itemCount)
        scrollOffset = scrollOffset.coerceIn(0, maxOf(0, contentHeight - height))
        fill(recycler)
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        val offset = (scrollOffset + dy).coerceIn(0, maxOf(0, contentHeight - height))
        val scrolled = offset - scrollOffset
        scrollOffset = offset
        removeAndRecycleAllViews(recycler)
        fill(recycler)
        return scrolled
    }

    /** Measures every item and gives each its frame. */
    private fun flow(recycler: RecyclerView.Recycler, itemCount: Int): List<Rect> {
        val rowWidth = width - paddingLeft - paddingRight
        val sizes = (0 until itemCount).map { position ->
            val view = recycler.getViewForPosition(position)
            measureChildWithMargins(view, 0, 0)
            val params = view.layoutParams as RecyclerView.LayoutParams
            val size = Pair(
                getDecoratedMeasuredWidth(view) + params.leftMargin + params.rightMargin,
                getDecoratedMeasuredHeight(view) + params.topMargin + params.bottomMargin
            )
            recycler.recycleView(view)
            size
        }
        val rows = mutableListOf<MutableList<Int>>()
        var used = 0
        sizes.forEachIndexed { position, (itemWidth, _) ->
            if (rows.isEmpty() || (used + itemWidth > rowWidth && rows.last().isNotEmpty())) {
                rows.add(mutableListOf())
                used = 0
            }
            rows.last().add(position)
            used += itemWidth
        }
        val result = ArrayList<Rect>(itemCount)
        var top = paddingTop
        rows.forEach { row ->
            val rowHeight = row.maxOf { sizes[it].second }
            var left = paddingLeft + maxOf(0, rowWidth - row.sumOf { sizes[it].first }) / 2
            row.forEach { position ->
                val (itemWidth, itemHeight) = sizes[position]
                val gravity = (gravityResolver?.getItemGravity(position) ?: childGravity) and Gravity.VERTICAL_GRAVITY_MASK
                val itemTop = top + when (gravity) {
                    Gravity.BOTTOM -> rowHeight - itemHeight
                    Gravity.CENTER_VERTICAL -> (rowHeight - itemHeight) / 2
                    else -> 0
                }
                result.add(Rect(left, itemTop, left + itemWidth, itemTop + itemHeight))
                left += itemWidth
            }
            top += rowHeight
        }
        contentHeight = top + paddingBottom
        return result
    }

    /** Adds and lays out the items whose frames show at the current scroll offset. */
    private fun fill(recycler: RecyclerView.Recycler) {
        // Measured without a height limit (say in a scrolling parent), every item shows.
        val shown = if (heightMode == View.MeasureSpec.UNSPECIFIED) contentHeight else height
        frames.forEachIndexed { position, frame ->
            if (frame.bottom > scrollOffset && frame.top < scrollOffset + shown) {
                val view = recycler.getViewForPosition(position)
                addView(view)
                measureChildWithMargins(view, 0, 0)
                layoutDecoratedWithMargins(view, frame.left, frame.top - scrollOffset, frame.right, frame.bottom - scrollOffset)
            }
        }
    }

    class Builder internal constructor() {
        private val layoutManager = ChipsLayoutManager()

        /** The gravity of items in their row when no resolver is set. */
        fun setChildGravity(gravity: Int) = apply { layoutManager.childGravity = gravity }

        fun setGravityResolver(resolver: IChildGravityResolver) = apply { layoutManager.gravityResolver = resolver }

        fun setScrollingEnabled(enabled: Boolean) = apply { layoutManager.scrollingEnabled = enabled }

        /** Items flow into rows (HORIZONTAL), the one orientation laid out here. */
        fun setOrientation(orientation: Int) = apply {
            require(orientation == HORIZONTAL) { "Only rows (HORIZONTAL) are laid out" }
        }

        /** Rows packed in their middle (STRATEGY_CENTER_DENSE), the one row strategy laid out here. */
        fun setRowStrategy(strategy: Int) = apply {
            require(strategy == STRATEGY_CENTER_DENSE) { "Only rows packed in their middle are laid out" }
        }

        /** The last row is packed in its middle too, as every row here. */
        fun withLastRow(withLastRow: Boolean) = apply { require(withLastRow) { "The last row is laid out as the others" } }

        fun build() = layoutManager
    }

    companion object {
        const val HORIZONTAL = 1
        /** Items packed in the middle of the row. */
        const val STRATEGY_CENTER_DENSE = 6

        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}
