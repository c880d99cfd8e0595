/*
 * Binds one banner row of a RecyclerView from a GJBannerModel. reloadData looks up the row's two
 * images and two text views, starts async loads through the shared image loader for whichever
 * image URLs are present, then applies the texts, colors and tap handler. Set model before calling
 * reloadData, since it is copied into a local at the start. onTap is read only when the row is
 * tapped, so it may be assigned later.
 */
package com.fenraria.common.viewHolders

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.request.ImageRequest
import com.fenraria.common.R
import com.fenraria.common.models.bannerModels.GJBannerModel
import com.fenraria.common.network.GJNetwork
import com.fenraria.common.utils.GJColors

class GJBannerViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    companion object {
        /**
         * Layout resource the adapter inflates for this holder.
         */
        val layoutRes: Int = R.layout.gj_layout_banner
    }

    var model: GJBannerModel? = null

    var onTap: ((GJBannerModel?) -> Unit)? = null

    fun reloadData() {
        // The click lambda captures this local, so a tap always reports the model from the latest
        // bind.
        val model = model

        val imageLeft = itemView.findViewById<ImageView>(R.id.image_view_left)
        val imageRight = itemView.findViewById<ImageView>(R.id.image_view_right)

        val title = itemView.findViewById<TextView>(R.id.text_view_title)
        val subtitle = itemView.findViewById<TextView>(R.id.text_view_subtitle)


        // A null or empty URL hides the image with GONE, so it takes no space, and starts no load.
        // Any other URL is enqueued and the image is shown.
        if (!model?.leftImageUrl.isNullOrEmpty()) {
            GJNetwork.defaultImageLoader.enqueue(
                ImageRequest
                    .Builder(imageLeft.context)
                    .data(model?.leftImageUrl)
                    .target(imageLeft)
                    .build()

            )
            imageLeft.visibility = View.VISIBLE
        } else {
            imageLeft.visibility = View.GONE
        }


        if (!model?.rightImageUrl.isNullOrEmpty()) {
            GJNetwork.defaultImageLoader.enqueue(
                ImageRequest
                    .Builder(imageRight.context)
                    .data(model?.rightImageUrl)
                    .target(imageRight)
                    .build()
            )
            imageRight.visibility = View.VISIBLE
        } else {
            imageRight.visibility = View.GONE
        }




        title.text = model?.title
        subtitle.text = model?.subtitle

        // Without a model color, the background comes from GJColors.getOrRandom for
        // default_background.
        itemView.setBackgroundColor(
            model?.backgroundColor ?: GJColors.getOrRandom(R.color.default_background)
        )

        title.text = model?.title
        // Text colors fall back to black when the model, or its color, is null.
        title.setTextColor(model?.titleColor ?: Color.BLACK)

        subtitle.text = model?.subtitle
        subtitle.setTextColor(model?.subtitleColor ?: Color.BLACK)



        // Each bind replaces the listener rather than adding another.
        itemView.setOnClickListener {
            onTap?.invoke(model)
        }
    }
}
