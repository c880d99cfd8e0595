/*
 * Feeds a RecyclerView banners with divider rows between them: modelListFrom builds the entries
 * with null as separators, callers assign them to models, and each entry gets a banner or
 * separator holder by view type. Taps on a bound banner go to onTapOnBanner.
 */
package com.fenraria.common.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.fenraria.common.models.bannerModels.GJBannerModel
import com.fenraria.common.models.common.maps.toBool
import com.fenraria.common.models.common.maps.toInt
import com.fenraria.common.viewHolders.GJBannerViewHolder

class GJBannersAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>()  {

    var onTapOnBanner: ((GJBannerModel) -> Unit)? = null

    var models: List<Any?> = emptyList()

    /**
     * The view type only records whether the entry is a banner, and onCreateViewHolder reads it
     * back with toBool, so null entries become separators.
     */
    override fun getItemViewType(position: Int): Int = (models[position] is GJBannerModel).toInt

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType.toBool) {
            GJBannerViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    GJBannerViewHolder.layoutRes, parent, false))
        } else {
            GJBannersSeparatorViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    GJBannersSeparatorViewHolder.layoutRes, parent, false))
        }

    override fun getItemCount(): Int = models.count()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is GJBannerViewHolder) {
            holder.model = models[position] as? GJBannerModel
            holder.onTap = { model -> model?.let { onTapOnBanner?.invoke(it) } }
            holder.reloadData()
        }
    }

    companion object {

        /**
         * Puts null before each banner except the first, so [A, B, C] becomes [A, null, B, null,
         * C]. A later banner equal to the first gets no separator.
         */
        fun modelListFrom(banners: Collection<GJBannerModel>): List<Any?> = ArrayList<Any?>().also {
            for (banner in banners) {
                if (banners.firstOrNull() != banner) {
                    it.add(null)
                }
                it.add(banner)
            }
        }
    }
}
