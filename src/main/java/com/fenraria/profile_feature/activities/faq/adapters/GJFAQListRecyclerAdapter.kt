/*
 * Shows a flat list of FAQ rows in a RecyclerView, each row being either a category heading or a
 * tappable question. Each FAQCell's ViewType rawValue becomes the item view type, which
 * onCreateViewHolder maps to a title or question holder. onBindViewHolder gives the holder its
 * cell and then calls reloadData. For question rows, the holder's onTap forwards the cell's model
 * to onFAQItemSelected.
 */
package com.fenraria.profile_feature.activities.faq.adapters

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.fenraria.common.models.faq.GJFAQContent
import com.fenraria.profile_feature.activities.faq.viewHolders.GJFAQQuestionViewHolder
import com.fenraria.profile_feature.activities.faq.viewHolders.GJFAQTitleViewHolder

class GJFAQListRecyclerAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        class FAQCell(var title: String, var type: ViewType, var model: GJFAQContent?) {
            enum class ViewType(val rawValue: Int) {
                Category(0),
                Question(1);
            }
        }
    }

    /**
     * Every override indexes this list by position, so the list that getItemCount counts is also
     * the one read for view type and binding.
     */
    var faqs : List<FAQCell> = emptyList()
    /**
     * Receives the tapped question's model, which is null when that cell was built without one;
     * while this is null, taps do nothing.
     */
    var onFAQItemSelected: ((item: GJFAQContent?) -> Unit)? = null

    override fun getItemViewType(position: Int): Int {
        return faqs[position].type.rawValue
    }

    override fun getItemCount(): Int {
        return faqs.size
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // A rawValue of 0 inflates the title layout and 1 inflates the question layout;
        // attachToRoot is false because RecyclerView attaches the view itself.
        if (viewType == FAQCell.ViewType.Category.rawValue) {
            val view = LayoutInflater.from(parent.context).inflate(GJFAQTitleViewHolder.layoutRes, parent, false)
            return GJFAQTitleViewHolder(view)
        }

        if (viewType == FAQCell.ViewType.Question.rawValue) {
            val view = LayoutInflater.from(parent.context).inflate(GJFAQQuestionViewHolder.layoutRes, parent, false)
            return GJFAQQuestionViewHolder(view)
        }

        // A view type with no branch above ends up here.
        throw RuntimeException("ViewType NOT handled!")
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is GJFAQTitleViewHolder) {
            holder.item = faqs[position]
            holder.reloadData()
        }

        if (holder is GJFAQQuestionViewHolder) {
            holder.item = faqs[position]

            // The lambda reads onFAQItemSelected at tap time, so a listener assigned after binding
            // still receives taps.
            holder.onTap = {
                onFAQItemSelected?.invoke(it)
            }

            holder.reloadData()
        }
    }
}
