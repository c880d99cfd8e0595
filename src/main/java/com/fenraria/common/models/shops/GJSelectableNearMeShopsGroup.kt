/*
 * Adds a selection flag to a shop group for list display. The flag is read from the map under
 * kIsSelected and written back to it. DiffCallback lets DiffUtil match old and new groups by
 * title, then compare their selection and priority.
 */
package com.fenraria.common.models.shops

import androidx.recyclerview.widget.DiffUtil

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getBool
import com.fenraria.common.utils.GJSharedSettings

public class GJSelectableNearMeShopsGroup(map: GJMap) : GJNearMeShopsGroup(map) {


    companion object {
        const val kIsSelected = "is_selected"

        class DiffCallback(
            private val oldItems: List<GJSelectableNearMeShopsGroup>,
            private val newItems: List<GJSelectableNearMeShopsGroup>,
        ) : DiffUtil.Callback() {
            override fun getOldListSize(): Int = oldItems.size

            override fun getNewListSize(): Int = newItems.size

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val oldItem = oldItems[oldItemPosition]
                val newItem = newItems[newItemPosition]

                // Groups are identified by their title
                return oldItem.title == newItem.title
            }

            /**
             * Shops and imageURL are not compared, so a change only there is not reported as a
             * content change.
             */
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val oldItem = oldItems[oldItemPosition]
                val newItem = newItems[newItemPosition]

                // Compare selection state and priority
                return oldItem.isSelected == newItem.isSelected &&
                        oldItem.priority == newItem.priority
            }
        }
    }

    var isSelected: Boolean = map.getBool(kIsSelected)

    /**
     * Looks up the group's title in the shared nearMeShopsGroup settings. It is null when the
     * title is absent or the stored value is not a String.
     */
    val imageURL: String?
        get() = GJSharedSettings.nearMeShopsGroup[this@GJSelectableNearMeShopsGroup.title] as? String
    override val toMap: GJMap get() {
        return super.toMap.add(kIsSelected, this.isSelected)
    }

}
