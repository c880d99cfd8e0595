/*
 * Shows a category heading row with no click handling. The adapter sets item before calling
 * reloadData, which copies the cell's title into text_view_title.
 */
package com.fenraria.profile_feature.activities.faq.viewHolders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fenraria.profile_feature.R
import com.fenraria.profile_feature.activities.faq.adapters.GJFAQListRecyclerAdapter

class GJFAQTitleViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    companion object {
        val layoutRes =  R.layout.view_faq_title_view
    }

    var item: GJFAQListRecyclerAdapter.Companion.FAQCell? = null

    fun reloadData() {
        val titleView = itemView.findViewById<TextView>(R.id.text_view_title)
        titleView?.apply {
            // If item was never set, the placeholder is shown instead of a blank heading.
            text = item?.title ?: "XXXXXX"
        }
    }
}
