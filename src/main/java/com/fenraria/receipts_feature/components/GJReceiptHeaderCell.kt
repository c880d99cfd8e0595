/*
 * Shows a cashback header with the claimed amount, the amount already paid and their total. Each
 * constructor inflates the layout, binds the views and renders once with no claim and a zero paid
 * amount. Callers set claimData and paidMoneyValue, then call reloadData.
 */
package com.fenraria.receipts_feature.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.fenraria.common.components.GJLayout
import com.fenraria.common.models.GJClaimData
import com.fenraria.common.models.common.GJMoneyAmount
import com.fenraria.receipts_feature.R

class GJReceiptHeaderCell: GJLayout {
    constructor(context: Context) : super(context) { createView() }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { createView() }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { createView() }

    var claimData: GJClaimData? = null
    /**
     * Defaults to zero so the paid and total fields always have an amount to show.
     */
    var paidMoneyValue: GJMoneyAmount = GJMoneyAmount.zero
    private lateinit var cashbackClaim: TextView
    private lateinit var cashbackPaid: TextView
    private lateinit var cashbackTotal: TextView
    private lateinit var receiptsCashbackImageView: ImageView

    private fun createView() {
        View.inflate(context, R.layout.gj_receipt_header_cell, this)
        collectUIObjects()
        reloadData()
    }

    private fun collectUIObjects() {
        cashbackClaim = findViewById(R.id.cashback_claim)
        cashbackPaid = findViewById(R.id.cashback_paid)
        cashbackTotal = findViewById(R.id.cashback_total)
        receiptsCashbackImageView = findViewById(R.id.receipts_cashback_image_view)
    }

    override fun reloadData() {
        cashbackClaim.text = claimData?.moneyValue?.displayableString
        cashbackPaid.text = paidMoneyValue.displayableString
        // The total is claim plus paid: a claim of 5 and a paid amount of 2.5 give 7.5 before
        // formatting. Without a claim amount, the total falls back to the paid amount alone.
        cashbackTotal.text = claimData?.moneyValue?.add(paidMoneyValue)?.displayableString ?: paidMoneyValue.displayableString
    }
}
