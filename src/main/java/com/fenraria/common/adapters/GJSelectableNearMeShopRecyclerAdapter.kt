/*
 * Drives a RecyclerView of near-me selectable items, mapping each entry to a shop cell or a group
 * cell and routing taps to the caller's callbacks. Positions past the end of items hold the
 * trailing other-shops entry, which reuses the group cell with a null group. Fields are read
 * during binding, so the caller must set them and notify the adapter before rows refresh.
 */
package com.fenraria.common.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.fenraria.common.activities.nearme.NearMeSelectableItem
import com.fenraria.common.components.GJSizeGetter
import com.fenraria.common.models.common.maps.toInt
import com.fenraria.common.viewHolders.GJNearMeSelectableShopViewHolder
import com.fenraria.common.viewHolders.GJSelectableNearMeGroupShopViewHolder

class GJSelectableNearMeShopRecyclerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * rawValue is the integer handed to RecyclerView as the view type and matched back in
     * onCreateViewHolder.
     */
    enum class ViewType(val rawValue: Int) {
        Shop(0),
        Group(1),
        Others(2);
    }

    var isOthersShopsButtonEnabled = false
    var couponsCountForOtherShops = emptyMap<Int, Int>()
    var selectedShop: NearMeSelectableItem? = null
    var isVertical = false
    var onTapShopItem: ((NearMeSelectableItem) -> Unit)? = null
    var onTapOtherShopsItem: ((NearMeSelectableItem?) -> Unit)? = null
    var itemViewsSizeGetter: GJSizeGetter? = null
    var items = emptyList<NearMeSelectableItem>()

    override fun getItemViewType(position: Int): Int {
        // Group is checked before shop, so an item carrying both renders as a group, and an item
        // with neither falls to Others.
        return if (position >= items.size) ViewType.Others.rawValue
        else if (items[position].group != null) ViewType.Group.rawValue
        else if (items[position].shop != null) ViewType.Shop.rawValue
        else ViewType.Others.rawValue
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // A view type matching no rawValue reaches the else branch and throws.
        when (ViewType.values().find { it.rawValue == viewType }) {
            ViewType.Shop -> {
                val view = LayoutInflater.from(parent.context).inflate(
                    GJNearMeSelectableShopViewHolder.layoutRes, parent, false
                )
                return GJNearMeSelectableShopViewHolder(view)
            }
            // Group and Others share one layout, and onBindViewHolder tells them apart by whether
            // the group is null.
            ViewType.Group,
            ViewType.Others -> {
                val view = LayoutInflater.from(parent.context).inflate(
                    GJSelectableNearMeGroupShopViewHolder.layoutRes, parent, false
                )
                return GJSelectableNearMeGroupShopViewHolder(view)
            }
            else -> {
                throw RuntimeException("ViewType NOT handled!")
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is GJSelectableNearMeGroupShopViewHolder) {
            // getOrNull is needed because the trailing other-shops position lies beyond items.
            holder.groupItem = items.getOrNull(position)?.group
            holder.isVertical = isVertical
            // A null group means the other-shops entry, so the tap reports null instead of an
            // item.
            if (items.getOrNull(position)?.group == null) {
                holder.onTap = {
                    onTapOtherShopsItem?.invoke(null)
                }
            } else {
                holder.onTap = {
                    onTapShopItem?.invoke(NearMeSelectableItem(null, it))
                }
            }
            holder.reloadData()
        }
        else if (holder is GJNearMeSelectableShopViewHolder) {
            val item = items[position]
            // Safe only because getItemViewType picks Shop solely when shop is non-null, so this
            // never sees a missing shop.
            val shop = item.shop!!
            holder.shopItem = shop
            holder.isVertical = isVertical
            holder.onTap = {
                onTapShopItem?.invoke(NearMeSelectableItem(shop = it))
            }
            holder.reloadData()
        }
    }

    // One extra trailing item when the "other shops" button is shown
    override fun getItemCount(): Int {
        return items.size + isOthersShopsButtonEnabled.toInt
    }

    /**
     * Refreshes the last position, which is the other-shops entry when that button is enabled.
     */
    fun reloadRighterItemView() {
        notifyItemChanged(itemCount - 1)
    }

}
