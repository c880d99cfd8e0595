/*
 * Reuses the selectable shop binding unchanged, pairing it with its own card layout.
 */
package com.fenraria.common.viewHolders

import android.view.View
import com.fenraria.common.R

class GJSelectedShopFromOthersViewHolder(itemView: View)  : GJSelectableShopViewHolder(itemView) {
  companion object {
    val layoutRes = R.layout.card_view_selected_shop_from_others
  }
}
