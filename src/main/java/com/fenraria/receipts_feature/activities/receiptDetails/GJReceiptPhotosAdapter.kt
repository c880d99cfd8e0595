/*
 * Lists a receipt's photos, plus one trailing add-picture cell that exists only while the receipt
 * status is Reopened. The owner sets receipt and then calls reloadData. That call snapshots the
 * photos and refreshes the list, and getItemCount and onBindViewHolder both read that snapshot.
 */
package com.fenraria.receipts_feature.activities.receiptDetails

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.fenraria.common.models.photos.GJReceiptPhoto
import com.fenraria.common.models.receipts.GJInitialisableReceipt
import com.fenraria.common.models.receipts.Status

class GJReceiptPhotosAdapter : RecyclerView.Adapter<GJReceiptPhotoPreviewViewHolder>() {

    var receipt: GJInitialisableReceipt? = null
    var onTapOnPhoto: ((GJReceiptPhoto?) -> Unit)? = null

    private var receiptPhotos: List<GJReceiptPhoto> = emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GJReceiptPhotoPreviewViewHolder {
        return GJReceiptPhotoPreviewViewHolder(
            LayoutInflater.from(parent.context).inflate(GJReceiptPhotoPreviewViewHolder.layoutRes, parent, false)
        )
    }

    override fun onBindViewHolder(holder: GJReceiptPhotoPreviewViewHolder, position: Int) {
        // This index exists only when the extra cell is counted. For example, 2 photos while
        // Reopened gives a count of 3, and position 2 is the add cell.
        if (position == receiptPhotos.size) {
            // the extra cell is the "add picture" cell
            holder.receiptPhoto = null
            holder.shouldShowRedOverlay = false
        } else {
            holder.receiptPhoto = receiptPhotos[position]
            // The red overlay marks uploaded photos only, and only while the receipt is Reopened.
            holder.shouldShowRedOverlay = if (receiptPhotos[position].isUploaded) {
                receipt?.status == Status.Reopened
            } else { false }
        }
        // The wrapper reads the adapter's callback at tap time, so reassigning onTapOnPhoto takes
        // effect without a rebind.
        holder.onTapOnPhoto = { onTapOnPhoto?.invoke(it) }
        holder.reloadData()
    }

    override fun getItemCount(): Int {
        return receiptPhotos.size + (if (receipt?.status == Status.Reopened) 1 else 0)
    }

    fun reloadData() {
        // The list is cleared first, so a null receipt or null photos leaves an empty list.
        receiptPhotos = emptyList()
        receipt?.photos?.let {
            receiptPhotos = it.map { p -> p }
        }
        this.notifyDataSetChanged()
    }
}
