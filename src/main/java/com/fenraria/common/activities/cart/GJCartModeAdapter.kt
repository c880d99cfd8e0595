/*
 * Lists every cart mode as a row when isDirectToConsumerEnabled is true, and nothing otherwise.
 * Each row is bound with its mode, whether it matches selectedMode, and the shared onTap callback.
 * The adapter never notifies itself, so changing selectedMode or the flag needs a notify call
 * before the rows redraw.
 */
package com.fenraria.common.activities.cart

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.fenraria.common.DynamicFeatures.InstalledOnlyApp.ActivitiesWithInputValues.ReceiptsAwareCart.CartMode
import com.fenraria.common.activities.cart.viewHolders.GJCartModeViewHolder

class GJCartModeAdapter : RecyclerView.Adapter<GJCartModeViewHolder>() {
    var selectedMode: CartMode = CartMode.default
    var onTap: ((mode: CartMode) -> Unit)? = null
    var isDirectToConsumerEnabled: Boolean = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GJCartModeViewHolder =
        LayoutInflater.from(parent.context)
            .inflate(GJCartModeViewHolder.layoutRes, parent, false)
            .let { GJCartModeViewHolder(it) }

    /**
     * Zero rows leave the list empty while the flag is false.
     */
    override fun getItemCount(): Int = when {
        isDirectToConsumerEnabled -> CartMode.values().size
        else -> 0
    }

    override fun onBindViewHolder(holder: GJCartModeViewHolder, position: Int) {
        holder.apply {
            // Each position equals an enum ordinal, so rows follow CartMode's declaration order
            // and only the row for selectedMode is marked selected.
            mode = CartMode.values()[position]
            isSelected = CartMode.values()[position] == selectedMode
            onTap = this@GJCartModeAdapter.onTap

            reloadData()
        }
    }
}
