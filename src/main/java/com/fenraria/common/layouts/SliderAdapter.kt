/*
 * Feeds coupon media items to an image slider, where each page shows either an image or a looping,
 * muted video. renewItems swaps in a new list and deallocView empties it, and both notify the
 * slider so it rebuilds its pages. On bind, the holder gets its item and reloadData shows the view
 * that matches the item's type and loads the url into it.
 */
package com.fenraria.common.layouts

import android.content.Context
import android.media.MediaPlayer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.VideoView
import coil.request.ImageRequest
import com.fenraria.common.R
import com.fenraria.common.components.setGoneWhen
import com.fenraria.common.models.coupons.GJCouponMediaContentItem
import com.fenraria.common.network.GJNetwork
import com.smarteist.autoimageslider.SliderViewAdapter

// SliderAdapter Class
class SliderAdapter(private val context: Context) :
    SliderViewAdapter<SliderAdapter.SliderAdapterVH>() {

    // list for storing the media items shown in the slider.
    private var mSliderItems: List<GJCouponMediaContentItem> = mutableListOf()

    /**
     * Stores the given list itself rather than a copy.
     */
    fun renewItems(sliderItems: List<GJCouponMediaContentItem>) {
        mSliderItems = sliderItems
        notifyDataSetChanged()
    }
    /**
     * Sets the count to zero, so the slider drops all pages.
     */
    fun deallocView() {
        mSliderItems = mutableListOf()
        notifyDataSetChanged()
    }

    // We are inflating the slider_layout
    // inside on Create View Holder method.
    override fun onCreateViewHolder(parent: ViewGroup): SliderAdapterVH {
        // With a null root, the layout's own layout_ attributes are not applied against the
        // parent.
        val inflate: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.image_slider_layout_item, null)
        return SliderAdapterVH(inflate, context)
    }

    // We are setting required data in this
    // onBindViewHolder method
    override fun onBindViewHolder(viewHolder: SliderAdapterVH, position: Int) {
        // item is lateinit, so it must be set before reloadData reads it.
        viewHolder.item = mSliderItems[position]
        viewHolder.reloadData()

    }

    // Return the size of your sliderItems
    override fun getCount(): Int {
        return mSliderItems.size
    }

    // Here we are initializing the views present
    // in image_slider_layout
    inner class SliderAdapterVH(itemView: View, context: Context) : SliderViewAdapter.ViewHolder(itemView) {
        lateinit var itemView: View
        lateinit var item: GJCouponMediaContentItem
        private val imageView: ImageView = itemView.findViewById(R.id.image_view)
        private val videoView: VideoView = itemView.findViewById(R.id.video_view)

        fun reloadData() {
            // Each view is hidden when the item is of the other media type.
            imageView.setGoneWhen { item.type == GJCouponMediaContentItem.GJCouponMediaContentItemType.Video }
            videoView.setGoneWhen { item.type == GJCouponMediaContentItem.GJCouponMediaContentItemType.Image }
            if (item.type == GJCouponMediaContentItem.GJCouponMediaContentItemType.Video) {
                videoView.setVideoPath(item.url)
                // A null controller means no playback controls are shown over the video.
                videoView.setMediaController(null);
                videoView.requestFocus();
                // Float.MIN_VALUE is the smallest positive float, so the volume is all but silent.
                // The video then loops from the moment it is prepared.
                videoView.setOnPreparedListener(MediaPlayer.OnPreparedListener { mp ->
                    mp?.setVolume(Float.MIN_VALUE, Float.MIN_VALUE)
                    mp?.setLooping(true);
                    mp?.start()
                })
            }



            if (item.type == GJCouponMediaContentItem.GJCouponMediaContentItemType.Image) {
                // Coil loads the image asynchronously into imageView through the shared loader.
                val request = ImageRequest.Builder(imageView.context)
                    .data(item.url)
                    .target(imageView)
                    .build()
                val imageLoader = GJNetwork.defaultImageLoader
                imageLoader.enqueue(request)
            }
        }
    }

}
