/*
 * Shows receipts in a RecyclerView, newest first, and reports the tapped receipt through
 * onReceiptItemSelected. reloadDataWith is the only place the list changes: it sorts the new
 * collection, diffs it against the current list with PrivateDiffUtil, swaps the list and
 * dispatches the updates. Row appearance and the content comparison live in GJReceiptViewHolder.
 */
package com.fenraria.receipts_feature.activities.receipts

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.fenraria.common.models.receipts.GJReceipt
import com.fenraria.common.models.receipts.GJRemoteId
import com.fenraria.common.utils.calculate

class ReceiptsAdapter : RecyclerView.Adapter<GJReceiptViewHolder>() {

    private var items: List<GJReceipt> = emptyList()
    var onReceiptItemSelected: ((GJReceipt) -> Unit)? = null

    private val receiptItemComparator = Comparator<GJReceipt> { lhs, rhs ->
        val receiptLhs = lhs.created ?: return@Comparator -1
        val receiptRhs = rhs.created ?: return@Comparator 1
        receiptRhs.compareTo(receiptLhs)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GJReceiptViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return GJReceiptViewHolder(inflater.inflate(GJReceiptViewHolder.layoutRes, parent, false))
    }

    override fun onBindViewHolder(holder: GJReceiptViewHolder, position: Int) {
        // Each bind replaces both holder fields before reloadData reads them; a null receipt
        // coming back from the holder is dropped rather than forwarded.
        holder.receipt = items[position]
        holder.onTap = { receipt ->
            receipt?.let { onReceiptItemSelected?.invoke(it) }
        }
        holder.reloadData()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun reloadDataWith(newItems: Collection<GJReceipt>) {
        // Missing dates sort as Long.MAX_VALUE, so after reversing they come first, followed by
        // the rest from newest to oldest: times 10, null, 30 become null, 30, 10.
        val sorted = newItems.sortedBy { it.created?.time ?: Long.MAX_VALUE }.reversed()
        val diffResult = PrivateDiffUtil(items, sorted).calculate()
        // The list must be replaced before dispatching, because the dispatched notifications make
        // the view call getItemCount and bind rows from the new list.
        items = sorted
        diffResult.dispatchUpdatesTo(this)
    }

    fun getPositionForReceiptItem(receiptId: GJRemoteId?): Int? {
        // Yields null only for a null id; a non-null id with no matching receipt gives -1.
        return items.indexOfFirst { it.remoteId == receiptId }.takeIf { receiptId != null }
    }

    private class PrivateDiffUtil(private val oldItems: List<GJReceipt>, private val newItems: List<GJReceipt>) : DiffUtil.Callback() {
        /**
         * A changed status or error makes two rows count as different items, so DiffUtil reports a
         * removal and an insertion instead of an in-place change.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldItems[oldItemPosition].localId == newItems[newItemPosition].localId &&
                    oldItems[oldItemPosition].error == newItems[newItemPosition].error &&
                    oldItems[oldItemPosition].status == newItems[newItemPosition].status
        }

        override fun getOldListSize(): Int {
            return oldItems.size
        }

        override fun getNewListSize(): Int {
            return newItems.size
        }

        /**
         * Uses the holder's field comparison so that the adapter and the holder agree on what
         * needs a rebind.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return GJReceiptViewHolder.areContentsTheSame(
                oldItems[oldItemPosition],
                newItems[newItemPosition]
            )
        }
    }
}
