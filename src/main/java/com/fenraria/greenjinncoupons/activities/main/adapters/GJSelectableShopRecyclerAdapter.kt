/*
 * Feeds a RecyclerView with one row per shop in shops, followed by any rows counted from
 * isOthersShopsButtonEnabled. getItemViewType picks each trailing row's kind from selectedShop,
 * onCreateViewHolder inflates the matching holder, and onBindViewHolder pushes the current fields
 * and tap callbacks into it before calling reloadData. The fields are plain vars that notify
 * nothing, so callers set them and then call a notify method, such as reloadRighterItemView for
 * the last row.
 */
package com.fenraria.greenjinncoupons.activities.main.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.fenraria.common.components.GJSizeGetter
import com.fenraria.common.models.common.maps.toInt
import com.fenraria.common.models.shops.GJSelectableShop
import com.fenraria.common.viewHolders.GJOtherShopsViewHolder
import com.fenraria.common.viewHolders.GJSelectableShopViewHolder
import com.fenraria.common.viewHolders.GJSelectedShopFromOthersViewHolder

class GJSelectableShopRecyclerAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * rawValue is what getItemViewType returns and what onCreateViewHolder maps back to a case, so
     * each value must stay distinct.
     */
    enum class ViewType(val rawValue: Int) {
        MainShop(0),
        Others(1),
        SelectedShopFromOther(2),
    }

    var shops: List<GJSelectableShop> = listOf()

    var selectedShop: GJSelectableShop? = null

    /**
     * Keyed by shop id; a shop with no entry binds a null couponsCount.
     */
    var couponsCountForOtherShops: Map<Int, Int> = mapOf()

    var itemViewsSizeGetter: GJSizeGetter? = null

    var isOthersShopsButtonEnabled: Boolean = false

    /**
     * Both trailing-row kinds call this with null rather than a shop, even when the row shows
     * selectedShop.
     */
    var onTapOtherShopsItem: ((GJSelectableShop?) -> Unit)? = null

    var onTapShopItem: ((GJSelectableShop) -> Unit)? = null

    override fun getItemViewType(position: Int): Int {

       // The trailing item shows the selected shop when it is not one of the listed shops
       return if (position >= shops.size && (selectedShop != null && !shops.any { it.id == selectedShop?.id })) {
            // A null selectedShop does not take this branch, so Others is used when no shop is
            // selected or the selected shop is one of the listed shops.
            ViewType.SelectedShopFromOther.rawValue
        }
        else if (position >= shops.size) {
            ViewType.Others.rawValue
        }
        else {
            ViewType.MainShop.rawValue
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // An Int that matches no rawValue gives null and falls through to the throw.
        when (ViewType.values().firstOrNull { it.rawValue == viewType }) {

            ViewType.MainShop -> return GJSelectableShopViewHolder(LayoutInflater.from(parent.context).inflate(
                GJSelectableShopViewHolder.layoutRes, parent, false))

            ViewType.Others -> return GJOtherShopsViewHolder(LayoutInflater.from(parent.context).inflate(
                GJOtherShopsViewHolder.layoutRes, parent, false))

            ViewType.SelectedShopFromOther -> {
                val aView = LayoutInflater.from(parent.context).inflate(
                    GJSelectedShopFromOthersViewHolder.layoutRes, parent, false)
                return GJSelectedShopFromOthersViewHolder(aView)
            }

            else -> throw RuntimeException("ViewType NOT handled!")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        when (holder) {
            is GJSelectedShopFromOthersViewHolder -> {
                holder.shopItem = selectedShop
                holder.sizeGetter = itemViewsSizeGetter
                holder.onTap = { onTapOtherShopsItem?.invoke(null) }
                holder.reloadData()
            }
            is GJSelectableShopViewHolder -> {
                // MainShop is only returned for positions below shops.size, so this index is in
                // range for the list that was used when the type was chosen.
                val shop = shops[position]
                holder.shopItem = shop
                holder.couponsCount = couponsCountForOtherShops[shop.id]
                holder.sizeGetter = itemViewsSizeGetter
                holder.onTap = { onTapShopItem?.invoke(shop) }
                holder.reloadData()
            }
            is GJOtherShopsViewHolder -> {
                holder.sizeGetter = itemViewsSizeGetter
                holder.onTap = { onTapOtherShopsItem?.invoke(null) }
                holder.reloadData()
            }
        }
    }

    override fun getItemCount(): Int {

        // Positions from shops.size upward exist only through this second term, and
        // getItemViewType types them as Others or SelectedShopFromOther.
        return shops.size + isOthersShopsButtonEnabled.toInt
    }

    fun reloadRighterItemView() {
        // Rebinds the last position, which is a trailing row when the flag adds one; otherwise it
        // is the last shop.
        notifyItemChanged(itemCount -1)
    }
}
