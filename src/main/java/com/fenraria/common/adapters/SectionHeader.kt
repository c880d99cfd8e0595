/*
 * Lists the section headers, each paired with a SectionTitleViewHolder model, and provides a
 * comparator for putting sections in display order.
 */
package com.fenraria.common.adapters

import com.fenraria.common.viewHolders.SectionTitleViewHolder
import java.util.Comparator

enum class SectionHeader(val rawValue: Int, val model: SectionTitleViewHolder.Companion.Model) {
    Shared(0, SectionTitleViewHolder.Companion.Model.Shared),
    Sharable(1, SectionTitleViewHolder.Companion.Model.Shareable),
    TopPick(2, SectionTitleViewHolder.Companion.Model.TopPicks),
    Available(3, SectionTitleViewHolder.Companion.Model.Coupons),
    OnHold(4, SectionTitleViewHolder.Companion.Model.Processing),
    Redeem(5, SectionTitleViewHolder.Companion.Model.Redeemed);

    companion object{
        /**
         * Orders by rawValue, so sorting gives Shared, Sharable, TopPick, Available, OnHold, then
         * Redeem.
         */
        val comparator = Comparator<SectionHeader> { first, second ->
            first.rawValue.compareTo(second.rawValue)
        }
    }
}
