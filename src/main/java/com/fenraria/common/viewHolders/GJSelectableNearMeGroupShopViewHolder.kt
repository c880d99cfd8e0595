/*
 * Binds one near-me shop group to a list row: reloadData wires the tap callback to the current
 * groupItem, loads the group image through the shared image loader, shows the title and sets the
 * card outline by selection, then calls render. render attaches at most one global-layout listener
 * per holder, which reads isVertical only when layout happens. So groupItem and isVertical should
 * be set before reloadData and before the row's first layout.
 */
package com.fenraria.common.viewHolders

import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.request.ImageRequest
import com.google.android.material.card.MaterialCardView
import com.fenraria.common.R
import com.fenraria.common.components.GJLayout
import com.fenraria.common.components.setVisibleWhen
import com.fenraria.common.models.shops.GJSelectableNearMeShopsGroup
import com.fenraria.common.network.GJNetwork
import com.fenraria.common.utils.GJColors
import kotlin.math.roundToInt

open class GJSelectableNearMeGroupShopViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
  companion object {
    val layoutRes = R.layout.view_shop_group
  }

  /**
   * Called with groupItem as it is when the tap happens, so the latest bound group is passed; a
   * tap does nothing while this is null.
   */
  var onTap: ((GJSelectableNearMeShopsGroup?) -> Unit)? = null
  var groupItem: GJSelectableNearMeShopsGroup? = null
  /**
   * Read inside the layout callback, not when render runs, so changing it before that layout still
   * takes effect.
   */
  var isVertical = false
  /**
   * Set once the listener is attached and never cleared here, so later rebinds attach nothing
   * more.
   */
  private var isLayoutListenerAdded = false
  open fun reloadData() {
    itemView.setOnClickListener {
      this.onTap?.invoke(groupItem)
    }
    val shopFilterImage = itemView.findViewById<ImageView>(R.id.shop_filter_image)
    val groupTitleText = itemView.findViewById<TextView>(R.id.group_title_text)
    val imageLoader = GJNetwork.defaultImageLoader
    val url = groupItem?.imageURL
    val request = ImageRequest.Builder(shopFilterImage.context).data(url).target(shopFilterImage).build()
    imageLoader.enqueue(request)
    // A group without an image URL hides the image view and leaves only the title.
    shopFilterImage.setVisibleWhen { groupItem?.imageURL != null }
    groupTitleText.text = groupItem?.title ?: "MORE"
    // The safe cast means a layout without a MaterialCardView here keeps its default stroke.
    val cardView = itemView.findViewById<View>(R.id.card_view) as? MaterialCardView
    cardView?.let {
      it.strokeColor = if (groupItem?.isSelected == true) {
        GJColors.getOrRandom(R.color.default_green)
      } else {
        GJColors.getOrRandom(R.color.default_gray_text)
      }
    }
    render()
  }

  /**
   * Returns Unit when a listener already exists or was just attached, and null when main_container
   * is not a GJLayout.
   */
  fun render(): Unit? {
    // One listener per holder: it reads only this holder's fields, so a rebind adds none.
    if (isLayoutListenerAdded) return Unit
    val mainContainer = itemView.findViewById<View>(R.id.main_container)
    return (mainContainer as? GJLayout)?.let { mainContainer ->
      isLayoutListenerAdded = true
      mainContainer.getViewTreeObserver().addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
          // In vertical lists, resize the container once it has been laid out
          if (mainContainer.getHeight() > 0) {
            if (isVertical) {
              mainContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this)
              // For example, if the dimension resolves to 100 px, the container becomes 80 px high
              // and 280 px wide; both values are raw pixels.
              val newHeight = itemView.context.resources.getDimension(R.dimen.shop_button_height).roundToInt()
              if (mainContainer.height == newHeight) {
                mainContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this)
              }
              mainContainer.layoutParams.also {
                it.height = newHeight - 20
                it.width = 280
              }.also {
                mainContainer.layoutParams = it
              }
            }
          }
        }
      })
    }
  }
}
