/*
 * Feeds a header carousel for receipts. Callers set claimData, paidMoneyValue and influencerStats
 * on the adapter, and the slider then calls getCount and onBindViewHolder. Every page inflates the
 * same container, which holds both a receipt header cell and an influencer cell. Binding copies
 * one page's data into the holder and nulls the other page's data, and reloadData then hides the
 * cell that has no data and refreshes the visible one.
 */
package com.fenraria.receipts_feature.components

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.fenraria.common.components.setGoneWhen
import com.fenraria.common.models.GJClaimData
import com.fenraria.common.models.common.GJMoneyAmount
import com.fenraria.common.network.responses.GJInfluencerStatsResponse
import com.fenraria.receipts_feature.R
import com.smarteist.autoimageslider.SliderViewAdapter

class HeaderAdapter(private val context: Context) : SliderViewAdapter<HeaderAdapter.HeaderAdapterVH>() {


    var claimData: GJClaimData? = null
    var paidMoneyValue: GJMoneyAmount = GJMoneyAmount.zero
    var influencerStats: GJInfluencerStatsResponse? = null

    inner class HeaderAdapterVH(itemView: View, context: Context) :
        SliderViewAdapter.ViewHolder(itemView) {

        var claimData: GJClaimData? = null
        var influencerStats: GJInfluencerStatsResponse? = null

        lateinit var itemView: View

        private val influencerCell: GJInfluencerHeaderCell = itemView.findViewById(R.id.influencer_cell)
        private val headerCell: GJReceiptHeaderCell = itemView.findViewById(R.id.header_cell)

        var paidMoneyValue: GJMoneyAmount = GJMoneyAmount.zero

        /**
         * Each cell's visibility depends on whether its data field is null, so the assignments
         * made in onBindViewHolder decide which cell this page shows.
         */
        fun reloadData() {
            influencerCell.setGoneWhen {
                influencerStats == null
            }
            influencerCell.influencerStats = influencerStats
            influencerCell.reloadData()

            headerCell.setGoneWhen {
                claimData == null
            }
            headerCell.claimData = claimData
            headerCell.paidMoneyValue = paidMoneyValue
            headerCell.reloadData()
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup): HeaderAdapterVH {
        val inflater = LayoutInflater.from(parent.context)
        val itemView = inflater.inflate(R.layout.gj_receipt_header_container, null)
        return HeaderAdapterVH(itemView, context)
    }

    override fun onBindViewHolder(viewHolder: HeaderAdapterVH, position: Int) {
        // The first page shows the receipt header, the second one the influencer stats
        when (position) {
            0 -> {
                viewHolder.influencerStats = null
                viewHolder.claimData = claimData
                viewHolder.paidMoneyValue = paidMoneyValue
            }
            else -> {
                viewHolder.claimData = null
                viewHolder.influencerStats = influencerStats
            }
        }
        viewHolder.reloadData()
    }

    /**
     * The stats page exists only while influencerStats is set, so null stats give 1 page and any
     * stats give 2.
     */
    override fun getCount(): Int {
        return if (influencerStats == null) {
            1
        } else {
            2
        }
    }

}
