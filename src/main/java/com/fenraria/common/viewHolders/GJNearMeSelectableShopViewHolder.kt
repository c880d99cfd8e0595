/*
 * Binds a selectable shop filter chip. reloadData wires the tap callback and hides the card for a
 * placeholder shop whose id is -1. It loads the active or inactive icon depending on isSelected
 * and sets the card stroke to green or gray. It then calls render, which hooks a global layout
 * listener that resizes the main container once it is measured in vertical mode. shopItem and
 * isVertical are holder state read both at bind time and at layout time, so set them before
 * reloadData.
 */
package com.fenraria.common.viewHolders

import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.request.ImageRequest
import coil.size.Scale
import com.google.android.material.card.MaterialCardView
import com.fenraria.common.R
import com.fenraria.common.components.GJLayout
import com.fenraria.common.components.setInvisbleWhen
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.shops.GJSelectableShop
import com.fenraria.common.models.shops.GJShopImageSignature
import com.fenraria.common.network.GJNetwork
import com.fenraria.common.utils.GJColors
import kotlin.math.roundToInt

open class GJNearMeSelectableShopViewHolder(itemView: View) :
    RecyclerView.ViewHolder(itemView) {

    companion object {
        val layoutRes = R.layout.view_nearme_shop_filter
    }

    var onTap: ((GJSelectableShop?) -> Unit)? = null
    /**
     * Only when this is true does the layout listener resize the container.
     */
    var isVertical = false
    var shopItem: GJSelectableShop? = null
    /**
     * Holds the listener added by the first render. While it is non-null, later renders add no
     * listener.
     */
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    /**
     * A selected shop gives activeIconURL and any other state gives inactiveIconURL. A null
     * shopItem or assets gives null.
     */
    private fun getIconUrl() = if (shopItem?.isSelected == true) shopItem?.assets?.activeIconURL else shopItem?.assets?.inactiveIconURL

    /**
     * Field name matching the URL that getIconUrl picks for the same selection state.
     */
    private fun getType() = if (shopItem?.isSelected == true) "activeIconURL" else "inactiveIconURL"

    /**
     * Keys the icon by shop, state and URL. For example, a selected shop with id 7 gives shop_id
     * 7, type activeIconURL and kType set to its active URL. With no shop or id, shop_id is -1.
     */
    private fun getCurrentImageSignature(): GJShopImageSignature {
        return GJShopImageSignature(
            GJMap
                .withKeyValue("shop_id", shopItem?.id ?: -1)
                .add("type", getType())
                .add("kType", getIconUrl())
        )
    }

    open fun reloadData() {

        itemView.setOnClickListener {
            onTap?.invoke(shopItem)
        }

        val image = itemView.findViewById<ImageView>(R.id.shop_filter_image)
        val counter = itemView.findViewById<TextView>(R.id.text_view_counter)


        val card = itemView.findViewById<View>(R.id.card_view)

        // An id of -1 marks a placeholder slot, so the card is hidden through setInvisbleWhen
        // while that predicate holds.
        card.setInvisbleWhen { shopItem?.id == -1 }



        // The URL depends on isSelected at bind time, so toggling selection needs another
        // reloadData to swap the icon.
        GJNetwork.defaultImageLoader.enqueue(
            ImageRequest
                .Builder(image.context)
                .data(getIconUrl())
                .target(image)
                .scale(Scale.FILL)
                .build()
        )



        card.let {
            // The stroke is only set when card_view is a MaterialCardView. Otherwise this block is
            // skipped.
            val card = it as? MaterialCardView ?: return@let
            val stroke =
                if (shopItem?.isSelected == true) GJColors.getOrRandom(R.color.default_green) else GJColors.getOrRandom(
                    R.color.default_gray_text
                )
            card.strokeColor = stroke
        }

        render()
    }


    /**
     * Returns Unit when main_container is a GJLayout and null when it is not, so callers can tell
     * whether the layout hook applied.
     */
    fun render(): Unit? {
        var layoutItem: GJLayout? = null
        val view = itemView.findViewById<View>(R.id.main_container)

        if (view is GJLayout) {
            layoutItem = view
        }

        if (layoutItem != null) {

            val vto: ViewTreeObserver = layoutItem.viewTreeObserver

            var listener: ViewTreeObserver.OnGlobalLayoutListener? = null

            listener = object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Waits until the container has been measured and the holder is vertical.
                    // Horizontal holders keep their layout size.
                    if (layoutItem.height > 0 && isVertical) {
                        layoutItem.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        // The dimension is in pixels and rounded, so 48.6 becomes 49 and the
                        // height set below becomes 29.
                        val corrected = itemView.context.resources
                            .getDimension(R.dimen.shop_button_height).roundToInt()
                        if (layoutItem.height == corrected) {
                            layoutItem.viewTreeObserver
                                .removeOnGlobalLayoutListener(this)
                        }

                        val lp = layoutItem.layoutParams
                        // Height is the dimension minus 20 and width a fixed 280. Both are raw
                        // pixels, not dp.
                        lp.height = corrected - 20
                        lp.width = 280
                        layoutItem.layoutParams = lp
                    }

                }
            }

            // One listener per holder: it reads only this holder's fields, so a rebind adds none.
            if (layoutListener == null) {
                layoutListener = listener
                vto.addOnGlobalLayoutListener(listener)
            }
            return Unit
        }
        return null
    }
}
