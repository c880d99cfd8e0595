/*
 * Feeds coupon preferences into a RecyclerView in sorted order. Callers assign
 * selectableCouponPreferences and onTapOnCouponPreference, then call reloadData. That call sorts a
 * copy into modelsList and dispatches a diff, so only changed rows are rebound. Assigning the
 * collection alone changes nothing on screen. onBindViewHolder gives each holder its model and a
 * tap callback that forwards to the adapter's handler.
 */
package com.fenraria.profile_feature.activities.couponPreferences.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.fenraria.common.models.couponPreferences.GJSelectableCouponPreference
import com.fenraria.common.models.couponPreferences.sorted
import com.fenraria.common.utils.calculate
import com.fenraria.profile_feature.activities.couponPreferences.GJSelectableCouponPreferenceViewHolder

class GJCouponPreferencesAdapter : RecyclerView.Adapter<GJSelectableCouponPreferenceViewHolder>() {

    var selectableCouponPreferences: Collection<GJSelectableCouponPreference> = emptySet()

    var onTapOnCouponPreference: ((GJSelectableCouponPreference?) -> Unit)? = null

    /**
     * The list every row is drawn from. It differs from selectableCouponPreferences until
     * reloadData runs.
     */
    private var modelsList: List<GJSelectableCouponPreference> = emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GJSelectableCouponPreferenceViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(GJSelectableCouponPreferenceViewHolder.layout, parent, false)

        return GJSelectableCouponPreferenceViewHolder(view)
    }

    override fun getItemCount(): Int {

        return modelsList.size
    }

    override fun onBindViewHolder(holder: GJSelectableCouponPreferenceViewHolder, position: Int) {

        holder.couponPreference = modelsList[position]
        // The lambda reads the adapter's handler at tap time, so replacing onTapOnCouponPreference
        // later also affects rows that are already bound.
        holder.onTapOnCouponPreference = { couponPreference -> onTapOnCouponPreference?.invoke(couponPreference) }

        holder.reloadData()
    }

    fun reloadData() {

        val oldList = modelsList
        val newList = selectableCouponPreferences.toList().sorted
        val callback = GJSelectableCouponPreference.DiffCallback(oldList, newList)

        // Must be assigned before dispatching, because the notify calls that dispatchUpdatesTo
        // makes lead to getItemCount and onBindViewHolder reading the new list.
        modelsList = newList
        callback.calculate().dispatchUpdatesTo(this)
    }
}
