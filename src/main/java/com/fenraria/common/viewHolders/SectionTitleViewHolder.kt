/*
 * Shows a section header's title text and icon. The caller sets model and then calls reloadData,
 * which pushes that entry's string and image resources into the layout's two views.
 */
package com.fenraria.common.viewHolders

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenraria.common.R

class SectionTitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var model: Model = Model.NoTitle

    /**
     * Looks up both views on every call, so calling it again after model changes rebinds the
     * header.
     */
    fun reloadData() {
        val textView = itemView.findViewById<TextView>(R.id.section_title_text_view)
        val imageView = itemView.findViewById<ImageView>(R.id.section_title_image)
        textView.text = itemView.context.getString(model.stringResource)
        imageView.setImageResource(model.imageResource)
    }

    companion object {
        /**
         * Layout resource that callers inflate for this holder; it is a mutable companion
         * property.
         */
        var layoutRes = R.layout.view_section_header

        /**
         * Each entry pairs a string resource with an image resource; sections without an icon use
         * the transparent color resource as their image.
         */
        enum class Model(val stringResource: Int, val imageResource: Int) {
            Processing(R.string.processing, R.drawable.ic_status_review_nobg),
            Redeemed(R.string.redeemed, R.drawable.ic_status_accepted),
            Coupons(R.string.everydayshop, android.R.color.transparent),
            Shared(R.string.justforyou, android.R.color.transparent),
            Shareable(R.string.shareable, android.R.color.transparent),
            TopPicks(R.string.brandsyoulove, android.R.color.transparent),
            NoTitle(0, android.R.color.transparent)
        }
    }
}
