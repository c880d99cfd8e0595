/*
 * Binds one selectable shop to a filter cell: reloadData wires the tap, hides the card for id -1,
 * loads the active or inactive icon by selection, shows or hides the coupon counter and sets the
 * card outline, then calls render. render waits for the card's first layout with positive height.
 * It then applies the size from sizeGetter and grows the row by the visible counter's height.
 * shopItem, sizeGetter and couponsCount must be set before reloadData.
 */
package com.fenraria.common.viewHolders

import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import coil.request.ImageRequest
import coil.size.Scale
import com.google.android.material.card.MaterialCardView
import com.fenraria.common.R
import com.fenraria.common.components.GJSizeGetter
import com.fenraria.common.components.setInvisbleWhen
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.shops.GJSelectableShop
import com.fenraria.common.models.shops.GJShopImageSignature
import com.fenraria.common.network.GJNetwork
import com.fenraria.common.utils.GJColors

open class GJSelectableShopViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
  companion object {
    val layoutRes = R.layout.view_shop_filter
  }

  var onTap: ((GJSelectableShop?) -> Unit)? = null
  var shopItem: GJSelectableShop? = null
  /**
   * When null, the card keeps the size its layout gives it, and only the counter's height is added
   * to the row.
   */
  var sizeGetter: GJSizeGetter? = null
  /**
   * Null hides the counter and resets its text to "0"; any number, including 0, is shown.
   */
  var couponsCount: Int? = null
  open fun reloadData() {
    itemView.setOnClickListener {
      this.onTap?.invoke(shopItem)
    }
    val shopFilterImage = itemView.findViewById<ImageView>(R.id.shop_filter_image)
    val counterText = itemView.findViewById<TextView>(R.id.text_view_counter)
    val cardView = itemView.findViewById<View>(R.id.card_view)
    cardView.setInvisbleWhen{ shopItem?.id == -1 }
    val imageLoader = GJNetwork.defaultImageLoader
    // The icon URL depends on isSelected, so changing the selection needs another reloadData to
    // swap the icon.
    val imageRequest = ImageRequest.Builder(shopFilterImage.context)
            .data(iconUrl)
            .target(shopFilterImage)
            .apply { scale(Scale.FILL) }
            .build()
    imageLoader.enqueue(imageRequest)
    counterText?.let {
      couponsCount?.let {
        counterText.text = it.toString()
        counterText.visibility = View.VISIBLE
      } ?: run {
        counterText.visibility = View.GONE
        counterText.text = "0"
      }
    }
    val materialCard = itemView.findViewById<View>(R.id.card_view) as? MaterialCardView
    materialCard?.let {
      it.strokeColor = if (shopItem?.isSelected == true) {
        GJColors.getOrRandom(R.color.default_green)
      } else {
        GJColors.getOrRandom(R.color.default_gray_text)
      }
    }
    render()
  }

  /**
   * Each call attaches a new listener, which removes itself after the first layout with positive
   * height. Returns null when card_view is not a CardView.
   */
  fun render(): Unit? {
    val cardView = itemView.findViewById<View>(R.id.card_view)
    return (cardView as? CardView)?.let { cardView ->
      cardView.getViewTreeObserver().addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
          if (cardView.getHeight() <= 0) {
            return
          }

          cardView.getViewTreeObserver().removeOnGlobalLayoutListener(this)
          val counterView = itemView.findViewById<View>(R.id.text_view_counter)

          // The item grows by the counter's height when the counter is shown
          val extraHeight = if (counterView.visibility == View.VISIBLE) counterView.getHeight() else 0
          val layoutParams = cardView.layoutParams
          sizeGetter?.let { it ->
            layoutParams.height = it.height
          }

          sizeGetter?.let { it ->
            layoutParams.width = it.width
          }

          val parentLayoutParams = itemView.layoutParams

          // For example, a sizeGetter height of 120 and a visible 24 px counter give a 120 px card
          // inside a 144 px row.
          val heigth = layoutParams.height + extraHeight
          if (heigth != parentLayoutParams.height) {
            parentLayoutParams.height = heigth
          }
          cardView.layoutParams = layoutParams
          itemView.layoutParams = parentLayoutParams
        }
      })
    }
  }

  private val iconUrl : String?
    get() {
      return if (shopItem?.isSelected == true)  {
        shopItem?.assets?.activeIconURL
      } else {
        shopItem?.assets?.inactiveIconURL
      }
    }
  /**
   * Names which icon field iconUrl currently reads, so it changes together with the selection.
   */
  private val type : String get() {
    return if (shopItem?.isSelected == true)  {
      "activeIconURL"
    } else {
      "inactiveIconURL"
    }
  }
  /**
   * Keyed by shop id (-1 without an item), icon kind and URL, so selected and unselected icons of
   * a shop get different signatures.
   */
  private val currentImageSignature: GJShopImageSignature get() {
    return GJShopImageSignature(
      GJMap
        .withKeyValue("shop_id", shopItem?.id ?: -1)
        .add("type", type)
        .add("kType", iconUrl)
    )
  }
}
