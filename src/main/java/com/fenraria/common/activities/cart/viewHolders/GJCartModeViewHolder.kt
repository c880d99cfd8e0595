/*
 * Renders one cart-mode row in a RecyclerView. The owner sets mode, isSelected and onTap, then
 * calls reloadData, which looks up the row's views and paints the label, icon and indicator from
 * that state. Tapping the row passes the current mode to onTap.
 */
package com.fenraria.common.activities.cart.viewHolders

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenraria.common.DynamicFeatures
import com.fenraria.common.DynamicFeatures.InstalledOnlyApp.ActivitiesWithInputValues.ReceiptsAwareCart.CartMode
import com.fenraria.common.R
import com.fenraria.common.utils.GJColors

class GJCartModeViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    var mode: DynamicFeatures.InstalledOnlyApp.ActivitiesWithInputValues.ReceiptsAwareCart.CartMode = CartMode.default
    var isSelected: Boolean = false
    var onTap: ((CartMode) -> Unit)? = null

    fun reloadData() {
        val image: ImageView = itemView.findViewById(R.id.image_view)
        val view: View = itemView.findViewById(R.id.view)
        val textView: TextView = itemView.findViewById(R.id.text_view)

        textView.setText(mode.displayableTextRes)
        // Selected rows use the green color and other rows the gray text color, and that one color
        // tints both the label and the icon.
        val color = GJColors.getOrRandom(if(isSelected) R.color.default_green else R.color.default_gray_text)
        textView.setTextColor(color)
        image.setColorFilter(color)

        image.setImageResource(mode.imageRes)
        // INVISIBLE, unlike GONE, keeps the indicator's space, so the row's layout stays the same
        // when selection changes.
        view.visibility = if(isSelected) View.VISIBLE else View.INVISIBLE

        itemView.setOnClickListener { onTap?.invoke(mode) }
    }

    companion object {
        var layoutRes: Int = R.layout.view_cart_mode
    }
}
