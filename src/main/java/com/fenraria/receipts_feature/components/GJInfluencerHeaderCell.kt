/*
 * Shows influencer link clicks, redemptions and referral earnings in an inflated layout. Each
 * constructor inflates the layout, binds the text views and renders once while influencerStats is
 * still null. Callers therefore set the stats and then call reloadData.
 */
package com.fenraria.receipts_feature.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.fenraria.common.components.GJLayout
import com.fenraria.common.network.responses.GJInfluencerStatsResponse
import com.fenraria.receipts_feature.R

class GJInfluencerHeaderCell: GJLayout {
    constructor(context: Context) : super(context) { createView() }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { createView() }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { createView() }

    /**
     * Assigning this does not redraw the cell; reloadData must follow.
     */
    var influencerStats: GJInfluencerStatsResponse? = null
    private lateinit var linkClicks: TextView
    private lateinit var redemptions: TextView
    private lateinit var referralEarnings: TextView

    private fun createView() {
        View.inflate(context, R.layout.gj_influencer_header_cell, this)
        collectUIObjects()
        reloadData()
    }

    private fun collectUIObjects() {
        linkClicks = findViewById(R.id.link_clicks)
        redemptions = findViewById(R.id.redemptions)
        referralEarnings = findViewById(R.id.referral_earnings)
    }

    override fun reloadData() {
        // Link clicks are filled from activatedCampaigns. When stats are missing, both counters
        // show 0 while earnings get null text.
        linkClicks.text = (influencerStats?.activatedCampaigns ?: 0).toString()
        redemptions.text = (influencerStats?.redemptionsNumber ?: 0).toString()
        referralEarnings.text = influencerStats?.totalMoney?.displayableString
    }
}
