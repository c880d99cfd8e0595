/*
 * Shows a list of photos in a RecyclerView, with an optional add-photo cell after the last photo.
 * Setting photos keeps the previous list. reloadData then either dispatches a DiffUtil diff
 * between the old and new lists or refreshes everything, so callers set photos first and then call
 * reloadData. View type ints are indexes into the private ViewType enum, and onCreateViewHolder
 * maps them back to inflate the matching holder.
 */
package com.fenraria.common.components

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.fenraria.common.components.viewHolders.GJAddPhotoViewHolder
import com.fenraria.common.components.viewHolders.GJPhotoViewHolder
import com.fenraria.common.models.common.maps.toInt
import com.fenraria.common.models.photos.GJPhoto

class Adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var oldPhotos: List<GJPhoto> = listOf()
    /**
     * Each assignment moves the current list into oldPhotos, so two assignments without a
     * reloadData in between leave the first list out of the diff.
     */
    var photos: List<GJPhoto> = listOf()
        set(value) {
            oldPhotos = field
            field = value
        }

    var isAddButtonEnabled: Boolean = true

    override fun getItemCount(): Int {
        return photos.count() + isAddButtonEnabled.toInt
    }

    override fun getItemViewType(position: Int): Int {
        // Any position at or past the photo count is the add button; with 3 photos, position 3
        // gets AddButton.
        return if (position >= photos.count()) {
            ViewType.values().indexOf(ViewType.AddButton)
        } else {
            ViewType.values().indexOf(ViewType.Photo)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is an index into ViewType.values(), the same index that getItemViewType
        // returns.
        return ViewType.values()[viewType].viewHolderWith(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? GJPhotoViewHolder)?.let {
            it.photo = photos[position]
            it.isErrorBackgroundEnabled = false
            it.reloadData()
        }
    }

    /**
     * The diff runs only when both lists are non-empty; otherwise the whole list is refreshed.
     */
    fun reloadData() = if (photos.isNotEmpty() && oldPhotos.isNotEmpty()) {
        val diffCallback = GJPhoto.DiffCallback(this.oldPhotos, this.photos)
        val diffResult = DiffUtil.calculateDiff(diffCallback)
        diffResult.dispatchUpdatesTo(this)
    } else {
        notifyDataSetChanged()
    }

    private enum class ViewType {
        Photo, AddButton;

        fun viewHolderWith(parent: ViewGroup): RecyclerView.ViewHolder {
            @LayoutRes val layoutID: Int
            val inflater = LayoutInflater.from(parent.context)

            val viewHolder = when(this) {
                Photo -> {
                    layoutID = GJPhotoViewHolder.layoutRes
                    val view = inflater.inflate(layoutID, parent, false)
                    GJPhotoViewHolder(view)
                }
                AddButton -> {
                    layoutID = GJAddPhotoViewHolder.layoutRes
                    val view = inflater.inflate(layoutID, parent, false)
                    GJAddPhotoViewHolder(view)
                }
            }

            return viewHolder
        }
    }
}
