/*
 * Adds a selection flag to a shop, stored in the map under kIsSelected. DiffCallback matches shops
 * by id and detects visible changes, including per-shop coupon counts passed in separately for the
 * old and new lists.
 */
package com.fenraria.common.models.shops

import androidx.recyclerview.widget.DiffUtil

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getBool

public class GJSelectableShop(map: GJMap) : GJShop(map = map) {

    companion object {

        const val kIsSelected = "is_selected"

        /**
         * The coupon maps are keyed by shop id and default to empty, so when neither is passed
         * every count reads as 0.
         */
        class DiffCallback(
            private val oldItems: List<GJSelectableShop>,
            private val newItems: List<GJSelectableShop>,
            private val oldCouponsCountForOtherShops: Map<Int, Int> = emptyMap(),
            private val newCouponsCountForOtherShops: Map<Int, Int> = emptyMap(),

        ) : DiffUtil.Callback() {

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return oldItems[oldItemPosition].id == newItems[newItemPosition].id
            }

            override fun getOldListSize(): Int {
                return oldItems.size
            }

            override fun getNewListSize(): Int {
                return newItems.size
            }

            /**
             * Compares icon URLs, selection, priority, grouping key and coupon count. A missing
             * count is treated as 0, so an id absent from one map and mapped to 0 in the other
             * counts as unchanged, while 0 against 3 reports a change.
             */
            override fun areContentsTheSame(
                oldItemPosition: Int,
                newItemPosition: Int
            ): Boolean {
                return oldItems[oldItemPosition].assets?.activeIconURL == newItems[newItemPosition].assets?.activeIconURL
                        && oldItems[oldItemPosition].assets?.inactiveIconURL == newItems[newItemPosition].assets?.inactiveIconURL
                        && oldItems[oldItemPosition].isSelected == newItems[newItemPosition].isSelected
                        && oldItems[oldItemPosition].priority == newItems[newItemPosition].priority
                        && oldItems[oldItemPosition].groupingKey == newItems[newItemPosition].groupingKey
                        && (oldCouponsCountForOtherShops[oldItems[oldItemPosition].id]
                    ?: 0) == (newCouponsCountForOtherShops[newItems[newItemPosition].id]
                    ?: 0)
            }

        }
    }

    var isSelected: Boolean = map.getBool(kIsSelected)
    override val toMap: GJMap get() {
        return super.toMap.add(kIsSelected, this.isSelected)
    }


}
