/*
 * Shows selectable coupons in a RecyclerView, grouped into sections with title rows, in either a
 * grid or a list presentation. The caller sets coupons, selectedShop and
 * selectableCouponAdapterType, then calls reloadData. reloadData rebuilds the flat row list
 * through toSortedModelList and then either refreshes every row or dispatches a diff.
 * ItemViewsType maps row kinds to view types, and Type carries the per-presentation values read by
 * the coupon holders.
 */
package com.fenraria.common.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.fenraria.common.R
import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.models.coupons.GJSelectableCoupon
import com.fenraria.common.models.shops.GJSelectableShop
import com.fenraria.common.utils.calculate
import com.fenraria.common.viewHolders.GJSelectableCouponAdapterDiffCallback
import com.fenraria.common.viewHolders.GJSelectableCouponItemViewHolder
import com.fenraria.common.viewHolders.SectionTitleViewHolder

class GJSelectableCouponAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var onCouponItemToggle: ((GJCoupon) -> Unit)? = null
    var onInfoRequested: ((GJCoupon) -> Unit)? = null
    var onShareRequested: ((GJCoupon) -> Unit)? = null
    var onUnlockRequested: ((GJCoupon) -> Unit)? = null

    var coupons: Collection<GJSelectableCoupon> = emptySet()

    /**
     * Keeps the previous shop in oldSelectedShop so that the next diff can compare rows under the
     * old shop and the new one.
     */
    var selectedShop: GJSelectableShop? = null
        set(value) {
            oldSelectedShop = selectedShop
            field = value
        }
    private var oldSelectedShop: GJSelectableShop? = null

    var oldSelectableCouponAdapterType: GJSelectableCouponAdapter.Companion.Type = GJSelectableCouponAdapter.Companion.Type.defaultViewType
    /**
     * Setting this records the prior value, so reloadData sees a mismatch and does a full refresh
     * instead of a diff. Assigning the same value leaves both equal, so the diff path is used.
     */
    var selectableCouponAdapterType: GJSelectableCouponAdapter.Companion.Type = GJSelectableCouponAdapter.Companion.Type.defaultViewType
        set(value) {
            oldSelectedShop = selectedShop
            oldSelectableCouponAdapterType = selectableCouponAdapterType
            field = value
        }

    /**
     * Flat rows of section title models and GJSelectableCoupon items. Only reloadData and clear
     * replace it.
     */
    private var modelsList: List<Any> = emptyList()

    /**
     * Rows of an unknown kind map to Int.MIN_VALUE, which onCreateViewHolder rejects by throwing.
     */
    override fun getItemViewType(position: Int): Int = itemViewsTypeAt(position)?.rawValue
        ?: Int.MIN_VALUE

    /**
     * Returns null for a position outside the list, because the index error is caught here, and
     * also for a model of neither kind.
     */
    fun itemViewsTypeAt(position: Int): ItemViewsType? {
        val modelsList = modelsList
        return try {
            ItemViewsType.fromModel(modelsList[position])
        } catch (t : Throwable) {
            null
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemViewType: ItemViewsType? = ItemViewsType.fromRawValue(viewType)

        return if(itemViewType == ItemViewsType.Header) {
            SectionTitleViewHolder(LayoutInflater.from(parent.context).inflate(SectionTitleViewHolder.layoutRes, parent, false))
        }
        else if(itemViewType == ItemViewsType.Coupon) {
            GJSelectableCouponItemViewHolder(LayoutInflater.from(parent.context).inflate(GJSelectableCouponItemViewHolder.layoutRes, parent, false))
        } else {
            throw RuntimeException("Found an unknown viewType")
        }
    }

    /**
     * Throws when the holder and the row at this position are of different kinds.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when {
            (holder is SectionTitleViewHolder && modelsList[position] is SectionTitleViewHolder.Companion.Model) -> {
                holder.model = modelsList[position] as SectionTitleViewHolder.Companion.Model
                holder.reloadData()
            }
            (holder is GJSelectableCouponItemViewHolder && modelsList[position] is GJSelectableCoupon) -> {
                holder.coupon = modelsList[position] as? GJSelectableCoupon
                // The holder receives the current presentation so that it can read the Type
                // values.
                holder.selectableCouponAdapterType = selectableCouponAdapterType

                holder.onSelected =  { this.onInfoRequested?.invoke(it) }
                holder.onInfoRequested = { coupon -> coupon?.let { this.onCouponItemToggle?.invoke(it) } }
                holder.onShareRequested = { this.onShareRequested?.invoke(it) }

                holder.reloadData()
            }
            else -> throw RuntimeException("Found unregister holder or the model object type given is not the right one.")
        }
    }

    override fun getItemCount(): Int = modelsList.count()

    /**
     * The type check runs first because a presentation change is handled by rebinding every row
     * with notifyDataSetChanged. The old type is synced here so that later calls with an unchanged
     * type take the diff path.
     */
    fun reloadData() {
        if (oldSelectableCouponAdapterType != selectableCouponAdapterType) {
            oldSelectableCouponAdapterType = selectableCouponAdapterType
            this.modelsList = coupons.toSortedModelList
            notifyDataSetChanged()
            return
        }

        val oldModelsList = modelsList
        val newModelsList = coupons.toSortedModelList

        // The diff is computed against the old list before modelsList is replaced. Dispatch
        // happens after the swap so that the positions it reports match the list read by
        // getItemCount and onBindViewHolder.
        val diffResult = GJSelectableCouponAdapterDiffCallback(oldModelsList, newModelsList, oldSelectedShop, selectedShop).calculate()

        this.modelsList = newModelsList

        diffResult.dispatchUpdatesTo(this)
    }

    /**
     * Empties the rows and animates their removal by diffing the old rows against an empty list,
     * with no shops on either side.
     */
    fun clear() {
        val oldModelsList = modelsList
        this.modelsList = emptyList()
        val diffResult = DiffUtil.calculateDiff(GJSelectableCouponAdapterDiffCallback(oldModelsList, modelsList, null, null))
        diffResult.dispatchUpdatesTo(this)
    }

    companion object {
        enum class ItemViewsType(val rawValue: Int) {
            Header(0), Coupon(1);

            companion object {

                /**
                 * Any GJCoupon, including a GJSelectableCoupon, maps to Coupon, and anything else
                 * gives null.
                 */
                fun fromModel(model: Any?): ItemViewsType? = when (model) {
                    is SectionTitleViewHolder.Companion.Model -> {
                        Header
                    }
                    is GJCoupon -> {
                        Coupon
                    }
                    else -> {
                        null
                    }
                }

                /**
                 * Inverse of rawValue, so unknown values such as Int.MIN_VALUE give null.
                 */
                fun fromRawValue(rawValue: Int?): ItemViewsType? = when (rawValue) {
                    Header.rawValue -> {
                        Header
                    }
                    Coupon.rawValue -> {
                        Coupon
                    }
                    else -> {
                        null
                    }
                }
            }
        }

        enum class Type(val rawValue: Int, val trackingName: String) {
            Grid(0, "Grid"), List(1, "List");

            val titleTextViewLines: Int
                get() = when (this) {
                    Grid -> 2
                    List -> 1
                }

            /**
             * @return A ConstraintLayout dimension ratio.
             */
            val couponImageView: String
                get() = when (this) {
                    Grid -> "1:1"
                    List -> "2:1"
                }

            /**
             * @return A ConstraintLayout dimension ratio.
             */

            val infoImageViewRatio: String
                get() = when (this) {
                    Grid -> "2:1"
                    List -> "4:1"
                }

            fun infoImageRes(isSelected: Boolean): Int = when (this) {
                Grid -> if (isSelected) R.drawable.ic_coupon_info_selected else R.drawable.ic_coupon_info_default
                List -> if (isSelected) R.drawable.ic_coupon_info_selected_wide else R.drawable.ic_coupon_info_default_wide
            }

            /**
             * Toggles between the two presentations, from Grid to List and back.
             */
            val next: Type
                get() = when (this) {
                    Grid -> List
                    List -> Grid
                }

            /**
             * Number of columns per row: 2 in Grid and 1 in List.
             */
            val spanCount: Int
                get() = when (this) {
                    Grid -> 2
                    List -> 1
                }

            companion object {

                val defaultViewType = Grid

                /**
                 * Only 1 selects List, so 0 and any unknown value fall back to Grid.
                 */
                fun from(rawValue: Int): Type {
                    return when (rawValue) {
                        List.rawValue -> List
                        else -> Grid
                    }
                }
            }
        }
    }
}
