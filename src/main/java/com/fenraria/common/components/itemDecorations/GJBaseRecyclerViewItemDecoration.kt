/*
 * Helpers for item decorations: they turn dimension resources into whole pixels through a view's
 * or a context's resources, and give a child's adapter position, or null when RecyclerView reports
 * NO_POSITION.
 */
package com.fenraria.common.components.itemDecorations

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class GJBaseRecyclerViewItemDecoration: RecyclerView.ItemDecoration() {

    fun dimenFromView(view: View, dimenResId: Int): Int {
            return dimenFromContext(view.context, dimenResId)
    }

    fun dimenFromContext(context: Context, dimenResId: Int): Int {
            // toInt truncates, so 12.75 px becomes 12.
            return context.resources.getDimension(dimenResId).toInt()
    }

    fun indexOfItemViewFrom(parent: RecyclerView, view: View): Int? {
        val itemIndex = parent.getChildAdapterPosition(view)
        // A view being removed or not yet bound reports NO_POSITION, so callers get null instead
        // of -1.
        return if (itemIndex == RecyclerView.NO_POSITION) null else itemIndex
    }

}
