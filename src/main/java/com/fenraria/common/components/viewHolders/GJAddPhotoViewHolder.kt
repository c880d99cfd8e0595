/*
 * A view holder with no binding logic for the add-photo cell; the companion's layoutRes names its
 * layout resource.
 */
package com.fenraria.common.components.viewHolders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.fenraria.common.R

class GJAddPhotoViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

    companion object {
        val layoutRes = R.layout.gj_layout_add_photo
    }

}
