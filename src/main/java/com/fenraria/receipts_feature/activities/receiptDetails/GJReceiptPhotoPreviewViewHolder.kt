/*
 * Shows one receipt photo preview, or an empty "add picture" cell when no photo is set, inside a
 * RecyclerView. The owner sets receiptPhoto, shouldShowRedOverlay and onTapOnPhoto first, then
 * calls reloadData. That call reads these fields to toggle the child views, queue an image load
 * into the photo view and set the tap listener.
 */
package com.fenraria.receipts_feature.activities.receiptDetails

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import coil.ImageLoader
import coil.request.ImageRequest
import com.fenraria.common.components.setVisibleWhen
import com.fenraria.common.models.photos.GJReceiptPhoto
import com.fenraria.common.network.GJNetwork
import com.fenraria.receipts_feature.R

class GJReceiptPhotoPreviewViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    companion object {
        val layoutRes: Int = R.layout.item_receipt_details_photo
    }

    var receiptPhoto: GJReceiptPhoto? = null
    var shouldShowRedOverlay: Boolean = false
    var onTapOnPhoto: ((GJReceiptPhoto?) -> Unit)? = null

    fun reloadData() {
        // The add-picture view shows only for the extra cell, where receiptPhoto is null.
        itemView.findViewById<View>(R.id.add_picture).setVisibleWhen { receiptPhoto == null }
        itemView.findViewById<View>(R.id.receipt_photo_overlay).setVisibleWhen { shouldShowRedOverlay }
        val receiptImageView = itemView.findViewById<ImageView>(R.id.receipt_photo)

        val imageLoader: ImageLoader = GJNetwork.defaultImageLoader
        // A local file, when present, is loaded in place of source. If receiptPhoto is null, both
        // are null and the request gets null data.
        val file = receiptPhoto?.file
        if (file != null) {
            imageLoader.enqueue(
                ImageRequest.Builder(receiptImageView.context)
                .data(file)
                .target(receiptImageView)
                .placeholder(R.drawable.ic_receipt_inreview)
                .error(R.drawable.ic_receipt_inreview)
                .build()
            )
        } else {
            val imageSource = receiptPhoto?.source
            imageLoader.enqueue(
                ImageRequest.Builder(receiptImageView.context)
                    .data(imageSource)
                    .target(receiptImageView)
                    .placeholder(R.drawable.ic_receipt_inreview)
                    .error(R.drawable.ic_receipt_inreview)
                    .build()
            )
        }

        // The listener is set again on every bind, so a recycled holder reports its current photo,
        // or null for the add cell.
        itemView.setOnClickListener {
            onTapOnPhoto?.invoke(receiptPhoto)
        }
    }
}
