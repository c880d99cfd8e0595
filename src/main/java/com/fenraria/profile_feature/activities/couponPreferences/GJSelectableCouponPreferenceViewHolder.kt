/*
 * Renders one selectable coupon preference as a tag-styled button in a RecyclerView row. The owner
 * assigns couponPreference and onTapOnCouponPreference and then calls reloadData, which reads both
 * to set the button's text, icon, colors, background and click handler. Until reloadData runs
 * again, a recycled row keeps the previous binding.
 */
package com.fenraria.profile_feature.activities.couponPreferences

import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.fenraria.common.models.couponPreferences.GJSelectableCouponPreference
import com.fenraria.common.utils.GJColors
import com.fenraria.common.utils.getCapitalizeWords
import com.fenraria.profile_feature.R

class GJSelectableCouponPreferenceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    companion object {

        /**
         * Layout the adapter inflates for each row.
         */
        val layout = R.layout.view_coupon_preference
    }

    var couponPreference: GJSelectableCouponPreference? = null

    var onTapOnCouponPreference: ((GJSelectableCouponPreference?) -> Unit)? = null

    fun reloadData() {

        val content: Button = this.itemView.findViewById(R.id.button_coupon_preference)

        // A local snapshot makes the click listener report the preference bound at this reload,
        // even if the field is reassigned before the tap.
        val couponPreference = couponPreference

        content.setOnClickListener { onTapOnCouponPreference?.invoke(couponPreference) }

        content.text = (couponPreference?.name).getCapitalizeWords()

        // A null preference, or one whose isSelected is not true, gets the unselected style.
        if (couponPreference?.isSelected == true) {
            content.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tag_icon_selected, 0, 0, 0)
            content.setTextColor(GJColors.getOrRandom(com.fenraria.greenjinncoupons.R.color.white))
            content.setBackgroundResource(R.drawable.tag_selected)
        } else {
            content.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tag_icon_unselected, 0, 0, 0)
            content.setTextColor(GJColors.getOrRandom(com.fenraria.greenjinncoupons.R.color.default_gray))
            content.setBackgroundResource(R.drawable.tag_unselected)
        }
    }
}
