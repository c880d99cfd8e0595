/*
 * Binds the "other shops" card. A tap reports null to onTap rather than a shop. After layout, the
 * card's height and width are copied from sizeGetter when one is set. The listener reads
 * sizeGetter on each layout pass until it removes itself, so assign sizeGetter before layout runs.
 */
package com.fenraria.common.viewHolders

import android.view.View
import android.view.ViewTreeObserver
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.fenraria.common.R
import com.fenraria.common.components.GJSizeGetter
import com.fenraria.common.models.shops.GJSelectableShop

class GJOtherShopsViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    companion object {
        val layoutRes = R.layout.card_view_other_shops
    }

    var sizeGetter: GJSizeGetter? = null

    var onTap: ((GJSelectableShop?) -> Unit)? = null

    fun reloadData() {
        itemView.setOnClickListener { onTap?.invoke(null) }
        // If the root view is not a CardView, only the click handler is set.
        val card = itemView as? CardView ?: return

        card.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener stays until the card has a positive height, and applies the size on
                // every pass before that.
                if (card.height > 0) {
                    card.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }

                val layoutParams = card.layoutParams

                // Without a sizeGetter, the layout params are reassigned unchanged.
                sizeGetter?.let { layoutParams.height = it.height }
                sizeGetter?.let { layoutParams.width = it.width }

                card.layoutParams = layoutParams
            }
        })

    }
}
