/*
 * Maps receipt states to raw integer codes, icons, display text and colours. displayableName takes
 * a receipt and hands its price and its claimed and paid flags to a private overload. That
 * overload picks a string resource per state. Only Accepted uses those flags or the amount. The
 * colour chooses red, green or grey by state.
 */
package com.fenraria.common.models.receipts

import android.content.Context
import com.fenraria.common.R
import com.fenraria.common.models.common.GJMoneyAmount
import com.fenraria.common.utils.GJColors

/**
 * rawValue is not in declaration order: ActionRequired is 666, and Saved and Sending are negative.
 */
enum class Status(val rawValue: Int, val iconRes: Int) {
    ActionRequired(rawValue = 666, iconRes = R.drawable.ic_status_review),
    Saved(rawValue = -2, iconRes = R.drawable.ic_status_review),
    Sending(rawValue = -1, iconRes = R.drawable.ic_status_review),
    Initialised(rawValue = 0, iconRes = R.drawable.ic_status_review),
    Uploaded(rawValue = 1, iconRes = R.drawable.ic_status_review),
    Accepted(rawValue = 2, iconRes = R.drawable.ic_status_paid),
    Rejected(rawValue = 3, iconRes = R.drawable.ic_status_rejected),
    Reopened(rawValue = 5, iconRes = R.drawable.ic_status_reopened);

    /**
     * A null receipt passes null for every field, so Accepted shows its plain accepted text with
     * an empty amount.
     */
    fun displayableName(
        context: Context,
        receipt: GJReceipt?
    ) = displayableName(
        context = context,
        moneyAmount = receipt?.price,
        claimed = receipt?.claimed,
        paid = receipt?.paid,
    )

    private fun displayableName(
        context: Context, moneyAmount: GJMoneyAmount?, claimed: Boolean?, paid: Boolean?,
    ) = when (this) {
        ActionRequired -> context.getString(R.string.receipt_status_description_error)
        Saved -> context.getString(R.string.receipt_status_description_saved)
        Sending -> context.getString(R.string.receipt_status_description_saved)
        Initialised -> context.getString(R.string.receipt_status_description_sending)
        Uploaded -> context.getString(R.string.receipt_status_description_processing)
        Accepted -> context.getString(
            when {
                paid == true -> R.string.receipt_status_description_paid
                claimed == true -> R.string.receipt_status_description_claimed
                else -> R.string.receipt_status_description_accepted
            }
        )
            .replace("£", "")
            .replace("##", moneyAmount?.displayableString ?: "")
        Rejected -> context.getString(R.string.receipt_status_description_rejected)
        Reopened -> "RESUBMIT RECEIPT"
    }

    val color
        get() = when (this) {
            ActionRequired, Rejected, Reopened -> GJColors.getOrRandom(R.color.default_red)
            Accepted -> GJColors.getOrRandom(R.color.default_green)
            else -> GJColors.getOrRandom(R.color.default_gray)
        }
}
