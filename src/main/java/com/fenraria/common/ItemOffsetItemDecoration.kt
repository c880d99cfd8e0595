/*
 * Adds spacing around RecyclerView items: fixed top and bottom gaps, and side gaps that are wider
 * on the outer edges of the first and last items.
 */
package com.fenraria.common

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

@Suppress("MemberVisibilityCanBePrivate", "SpellCheckingInspection", "unused")
open class ItemOffsetItemDecoration(context: Context) :
    RecyclerView.ItemDecoration() {
    private val smallMargin =
        context.resources.getDimensionPixelSize(R.dimen.small_margin)
    private val smallestMargin =
        context.resources.getDimensionPixelSize(R.dimen.smallest_margin)

    /**
     * Subclasses can override the vertical spacing. The sides always come from leftMargin and
     * rightMargin.
     */
    open val bottomMargin: Int
        get() = smallMargin
    open val topMargin: Int
        get() = smallMargin
    val smallSideMargin: Int
        get() = smallestMargin

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        // This is -1 (NO_POSITION) for a view with no adapter position. Then the left side gets
        // smallestMargin, and the right side gets smallMargin only if itemCount is 0, because 0 -
        // 1 == -1.
        val currentPosition: Int = parent.getChildAdapterPosition(view)
        outRect.set(
            leftMargin(currentPosition),
            topMargin,
            rightMargin(parent.adapter, currentPosition),
            bottomMargin
        )
    }

    private fun leftMargin(currentPosition: Int): Int {
        // Inner items get smallestMargin on both sides, so two neighbours are separated by twice
        // smallestMargin.
        return if (currentPosition == 0) smallMargin else smallestMargin
    }


    private fun rightMargin(adapter: RecyclerView.Adapter<*>?, currentPosition: Int): Int {
        // A null adapter always gives smallestMargin.
        return if ((adapter != null) && (currentPosition == adapter.itemCount - 1)) smallMargin else smallestMargin
    }
}
