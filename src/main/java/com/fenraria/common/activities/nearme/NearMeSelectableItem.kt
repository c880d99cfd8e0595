/*
 * Wraps either one shop or a group of shops as a single near-me list entry, deriving its identity,
 * priority and shop collection from whichever part is set. Equality and hashing prefer the shop's
 * id and fall back to the group's title. DiffCallback uses that equality to match rows, and
 * compares ids, titles and selection flags to decide whether a matched row needs rebinding.
 */
package com.fenraria.common.activities.nearme

import androidx.recyclerview.widget.DiffUtil
import com.fenraria.common.models.common.maps.asSingleton
import com.fenraria.common.models.shops.GJSelectableNearMeShopsGroup
import com.fenraria.common.models.shops.GJSelectableShop
import com.fenraria.common.models.shops.GJShop

class NearMeSelectableItem(var shop: GJSelectableShop? = null,
                           var group: GJSelectableNearMeShopsGroup? = null) {

    /**
     * Two items that both hold shops are equal when the shop ids match, whatever their groups are.
     * If only this item has a shop, the check falls through to the groups. An item with a group is
     * never equal to one without a group.
     */
    override fun equals(other: Any?): Boolean {
        this.shop?.let { shop ->
            (other as? NearMeSelectableItem)?.shop?.let {
                return shop.id == it.id
            }
        }

        this.group?.let { group ->
            (other as? NearMeSelectableItem)?.group?.let {
                return group.title == it.title
            } ?: return false
        }

        return false
    }

    /**
     * Uses the same key order as equals, shop id first and then group title, with 0 when neither
     * is set.
     */
    override fun hashCode(): Int {
        return shop?.id?.hashCode() ?: group?.title?.hashCode() ?: 0
    }

    /**
     * Unlike equals, this prefers the group's priority over the shop's when both are set.
     */
    val priority: Int
        get() { return group?.priority ?: shop?.priority ?: 0 }

    /**
     * A shop becomes a one-element collection; with neither part set, the result is an empty set.
     */
    val shops: Collection<GJShop>
        get() = shop?.asSingleton ?: group?.shops ?: emptySet()

    companion object {
        class DiffCallback(private val oldItems: List<NearMeSelectableItem>, private val newItems: List<NearMeSelectableItem>): DiffUtil.Callback() {

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return oldItems[oldItemPosition].shop == newItems[newItemPosition].shop &&
                        oldItems[oldItemPosition].group == newItems[newItemPosition].group
            }

            override fun getOldListSize(): Int {
                return oldItems.size
            }

            override fun getNewListSize(): Int {
                return newItems.size
            }

            /**
             * Selection flags are compared here, so toggling isSelected rebinds a row without
             * treating it as a new item.
             */
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
               return oldItems[oldItemPosition].shop?.id  == newItems[newItemPosition].shop?.id &&
                       oldItems[oldItemPosition].group?.title  == newItems[newItemPosition].group?.title &&
                       oldItems[oldItemPosition].shop?.isSelected  == newItems[newItemPosition].shop?.isSelected &&
                       oldItems[oldItemPosition].group?.isSelected  == newItems[newItemPosition].group?.isSelected
            }

        }
    }
}
