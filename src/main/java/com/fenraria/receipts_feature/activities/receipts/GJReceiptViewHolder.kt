/*
 * Binds one receipt to a list row: the status icon, text and colour, an upload progress spinner,
 * the creation date, and either the shop icon or a reward caption. The adapter sets receipt and
 * onTap and then calls reloadData, which reads those fields and fills the views. The shop icon
 * loads asynchronously: a coroutine looks up the shop, then an image request fills the view. Both
 * are held so the next reloadData can cancel them before a recycled row shows another receipt.
 */
package com.fenraria.receipts_feature.activities.receipts

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.request.Disposable
import coil.request.ImageRequest

import com.google.android.material.progressindicator.CircularProgressIndicator
import com.fenraria.common.components.setGoneWhen
import com.fenraria.common.components.setVisibleWhen
import com.fenraria.common.models.receipts.Error
import com.fenraria.common.models.receipts.GJReceipt
import com.fenraria.common.models.receipts.Status
import com.fenraria.common.models.shops.GJShop
import com.fenraria.common.models.shops.suspendableWith
import com.fenraria.common.network.GJNetwork
import com.fenraria.common.utils.GJColors
import com.fenraria.common.utils.safeFormat
import com.fenraria.receipts_feature.R

import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class GJReceiptViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Set before each reloadData call, and every displayed value is read from it; a null receipt
     * leaves the status text and date blank and the colour at its default.
     */
    var receipt: GJReceipt? = null
    var onTap: ((GJReceipt?) -> Unit)? = null
    /**
     * Shop lookup and image request from the latest bind, cancelled on the next bind so a stale
     * result can't land in a reused row.
     */
    private var shopJob: Job? = null
    private var shopRequest: Disposable? = null

    fun reloadData() {
        val statusImageView = itemView.findViewById<ImageView>(R.id.image_view_receipt_status)
        val shopImageView = itemView.findViewById<ImageView>(R.id.text_view_receipt_shop)
        val dateTextView = itemView.findViewById<TextView>(R.id.text_view_receipt_date)
        val statusTextView = itemView.findViewById<TextView>(R.id.text_view_receipt_status)
        val rewardCaptionTextView = itemView.findViewById<TextView>(R.id.text_view_reward_caption)
        val progressIndicator = itemView.findViewById<CircularProgressIndicator>(R.id.progress_circular)

        itemView.setOnClickListener {
            onTap?.invoke(receipt)
        }

        // Error codes in the non-retryable set override the receipt's own status: the row shows
        // the action-required icon and name in red, with no spinner.
        if (receipt?.error != null && Error.nonRetryableErrors.contains(receipt?.error?.code)) {
            statusImageView.setImageResource(Status.ActionRequired.iconRes)
            statusTextView.text = Status.ActionRequired.displayableName(statusTextView.context, null)
            statusTextView.setTextColor(GJColors.getOrRandom(com.fenraria.greenjinncoupons.R.color.default_red))
            progressIndicator.visibility = View.GONE
            statusImageView.visibility = View.VISIBLE
        } else {
            val status = receipt?.status

            statusTextView.text = status?.displayableName(statusTextView.context, receipt)
            statusTextView.setTextColor(status?.color ?: GJColors.getOrRandom(com.fenraria.greenjinncoupons.R.color.default_gray))
            statusImageView.setImageResource(status?.iconRes ?: 0)

            // While the receipt is Initialised the spinner takes the place of the status icon,
            // which is hidden further down under the same condition.
            progressIndicator.setVisibleWhen { receipt?.status == Status.Initialised }
            // Worked example: 2 photos to upload out of 4 gives 50. Without a photo list, 3 gives
            // a total of 4, so 25.
            val pending = receipt?.photosToUpload?.count() ?: 0
            val total = receipt?.photos?.count() ?: (pending + 1)
            val completed = total - pending
            // Percentage; a zero total is treated as one to avoid dividing by zero
            progressIndicator.progress = completed * 100 / (total.takeIf { it != 0 } ?: 1)

            statusImageView.setGoneWhen { receipt?.status == Status.Initialised }
        }

        dateTextView.text = dateFormat.safeFormat(receipt?.created)?.uppercase(Locale.ENGLISH) ?: ""
        shopImageView.setGoneWhen { receipt?.isReward == true }
        rewardCaptionTextView.setVisibleWhen { receipt?.isReward == true }
        // Cancelled before the reward check so that a reward row also drops any shop load still
        // running from a previous receipt.
        shopJob?.cancel()
        shopRequest?.dispose()

        if (receipt?.isReward == true) {
            shopImageView.setImageBitmap(null)
            rewardCaptionTextView.requestLayout()
            return
        }

        // Captured so the coroutine can tell whether the holder was rebound while the shop lookup
        // was suspended.
        val bound = receipt
        shopJob = MainScope().launch {
            val shop = GJShop.suspendableWith(bound?.shopId?.toInt())
            // Stop if the job was cancelled or the row now holds a different receipt object;
            // otherwise the old shop's icon would appear in the new row.
            if (!isActive || receipt !== bound) return@launch
            shopRequest = GJNetwork.defaultImageLoader.enqueue(ImageRequest.Builder(shopImageView.context).data(shop?.assets?.activeIconURL).target(shopImageView).build())
        }
    }

    companion object {
        /**
         * One formatter shared by all holders and created on first use; after uppercasing it
         * yields the day, a short English month in capitals, and the year.
         */
        internal val dateFormat: SimpleDateFormat by lazy { SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH) }
        /**
         * Layout the adapter inflates for every row.
         */
        var layoutRes = R.layout.view_receipt
        /**
         * Decides whether the same item needs a rebind; fields not compared here, such as photos,
         * don't by themselves make the row refresh.
         */
        fun areContentsTheSame(oldItem: GJReceipt, newItem: GJReceipt): Boolean {
            return oldItem.localId == newItem.localId
                    && oldItem.isReward == newItem.isReward
                    && oldItem.status == newItem.status
                    && oldItem.created == newItem.created
                    && oldItem.shopId == newItem.shopId
                    && oldItem.price == newItem.price
                    && oldItem.claimed == newItem.claimed
                    && oldItem.paid == newItem.paid
        }
    }
}
