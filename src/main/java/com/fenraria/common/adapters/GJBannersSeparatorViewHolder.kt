/*
 * Holds the inflated separator row that GJBannersAdapter shows between banners.
 */
package com.fenraria.common.adapters

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.fenraria.common.R

class GJBannersSeparatorViewHolder(view: View) : RecyclerView.ViewHolder(view){

    companion object {
        val layoutRes = R.layout.gj_layout_banner_separator
    }
}
