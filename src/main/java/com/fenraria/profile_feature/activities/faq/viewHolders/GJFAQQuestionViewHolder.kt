/*
 * Shows one FAQ question row and reports taps on it. The adapter sets item and onTap before
 * calling reloadData, which sets up the click listener and fills in the title text.
 */
package com.fenraria.profile_feature.activities.faq.viewHolders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fenraria.common.models.faq.GJFAQContent
import com.fenraria.profile_feature.R
import com.fenraria.profile_feature.activities.faq.adapters.GJFAQListRecyclerAdapter

class GJFAQQuestionViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    companion object {
        val layoutRes =  R.layout.view_faq_question_view
    }

    var onTap: ((item: GJFAQContent?) -> Unit)? = null
    var item: GJFAQListRecyclerAdapter.Companion.FAQCell? = null

    fun reloadData() {
        // The listener reads item when clicked, so a recycled holder reports whichever cell was
        // bound last.
        itemView.setOnClickListener{
            onTap?.invoke(item?.model)
        }

        val titleView = itemView.findViewById<TextView>(R.id.text_view_title)
        titleView?.apply {
            // The placeholder appears only when item is null.
            text = item?.title ?: "XXXXXX"
        }
    }
}
