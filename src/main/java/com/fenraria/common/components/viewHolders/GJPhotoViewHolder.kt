/*
 * Binds a GJPhoto into a card cell. reloadData always sets a red stroke color but gives it a
 * visible width only when isErrorBackgroundEnabled is true, then sets the item's visibility from
 * whether photo is null, and finally queues an image load that prefers the photo's file and falls
 * back to its source. Set photo and the flag before calling reloadData.
 */
package com.fenraria.common.components.viewHolders

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import coil.ImageLoader
import coil.request.ImageRequest
import com.google.android.material.card.MaterialCardView
import com.fenraria.common.R
import com.fenraria.common.components.setGoneWhen
import com.fenraria.common.models.photos.GJPhoto
import com.fenraria.common.network.GJNetwork
import com.fenraria.common.utils.GJColors

class GJPhotoViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

    companion object {
        val layoutRes = R.layout.gj_layout_photo
    }

    var isErrorBackgroundEnabled: Boolean = false
    var photo: GJPhoto? = null

    fun reloadData() {
        itemView.findViewById<MaterialCardView>(R.id.card_view).apply {
            this.setStrokeColor(GJColors.getOrRandom(R.color.default_red))
            // The width is the smallest_margin dimension truncated to whole pixels; with the flag
            // off it is 0, so the red color does not show.
            this.setStrokeWidth(if (isErrorBackgroundEnabled) itemView.context.resources.getDimension(R.dimen.smallest_margin).toInt() else 0)
        }
        itemView.setGoneWhen { photo == null }
        itemView.findViewById<ImageView>(R.id.image_view).let { imageView ->
            val photo = photo
            val imageLoader: ImageLoader? = GJNetwork.defaultImageLoader
            val loader = imageLoader ?: GJNetwork.defaultImageLoader
            // The request is queued even when photo is null, in which case its data is null.
            loader.enqueue(
                ImageRequest.Builder(imageView.context)
                    .data(photo?.file ?: photo?.source)
                    .target(imageView)
                    .build()
            )
        }
    }

}
