/*
 * Adds a selected flag to a coupon preference. The flag is read from the map under "selected" and
 * written back by toMap, so toggling rebuilds the whole instance from a map instead of mutating
 * it. DiffCallback lets a RecyclerView adapter compare an old list with a new one: items are
 * matched by name, and a matched item counts as changed only when its selection or name differs.
 */
package com.fenraria.common.models.couponPreferences

import androidx.recyclerview.widget.DiffUtil
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getBool

class GJSelectableCouponPreference(map: GJMap) : GJCouponPreference(map) {
    val isSelected = map.getBool(kIsSelected)

    /**
     * Builds a new instance from this one's map with the flag inverted; this instance keeps its
     * value.
     */
    val toToggledInstance : GJSelectableCouponPreference
        get() = GJSelectableCouponPreference(toMap.add(kIsSelected, !isSelected))

    /**
     * Renders as "name: true", and the signature hash is built from this text.
     */
    override fun toString(): String = "${super.toString()}: $isSelected"

    override val toMap: GJMap
        get() = super.toMap.add(kIsSelected, isSelected)

    companion object {
        const val kIsSelected = "selected"
    }

    class DiffCallback(
        private val oldModels: List<GJSelectableCouponPreference>,
        private val models: List<GJSelectableCouponPreference>
    ): DiffUtil.Callback() {

        override fun getOldListSize(): Int = oldModels.size

        override fun getNewListSize(): Int = models.size

        /**
         * Name is the identity, so a renamed preference is treated as a removal plus an insertion.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean
            = (oldModels[oldItemPosition].name == models[newItemPosition].name)

        /**
         * Index is not compared, so a change of index alone triggers no item update.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean
            = ((oldModels[oldItemPosition] as? GJSelectableCouponPreference)?.let { oldModel ->
                (models[newItemPosition] as? GJSelectableCouponPreference)?.let { newModel ->
                    (oldModel.isSelected == newModel.isSelected)
                        && (oldModel.name == newModel.name)
                }
            } ?: false)
    }
}
