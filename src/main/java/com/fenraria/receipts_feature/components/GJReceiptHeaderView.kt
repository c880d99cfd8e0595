/*
 * Hosts a SliderView whose pages come from HeaderAdapter. reloadData copies the claim, paid amount
 * and influencer stats into the adapter, reattaches it, sets up the page indicator and notifies
 * the adapter of the change. Callers assign the three public fields and then call reloadData.
 */
package com.fenraria.receipts_feature.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.fenraria.common.components.GJLayout
import com.fenraria.common.models.GJClaimData
import com.fenraria.common.models.common.GJMoneyAmount
import com.fenraria.common.network.responses.GJInfluencerStatsResponse
import com.fenraria.common.utils.GJColors
import com.fenraria.receipts_feature.R
import com.smarteist.autoimageslider.SliderView

class GJReceiptHeaderView: GJLayout {
    constructor(context: Context) : super(context) { createView() }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { createView() }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { createView() }

    var claimData: GJClaimData? = null
    var influencerStats: GJInfluencerStatsResponse? = null
    var paidMoneyValue: GJMoneyAmount = GJMoneyAmount.zero
    /**
     * Kotlin runs this initializer before any constructor body, so the adapter already exists when
     * createView first calls reloadData.
     */
    private var adapter: HeaderAdapter = HeaderAdapter(context)
    private lateinit var sliderView: SliderView

    private fun createView() {
        View.inflate(context, R.layout.gj_receipt_header_view, this)
        collectUIObjects()
        reloadData()
    }

    private fun collectUIObjects() {
        sliderView = findViewById(R.id.slider_view)
    }

    override fun reloadData() {
        super.reloadData()

        adapter.claimData = claimData
        adapter.paidMoneyValue = paidMoneyValue
        adapter.influencerStats = influencerStats

        sliderView.setSliderAdapter(adapter)

        // Indicator dots appear only when influencer stats are present, coloured from the
        // default_green and default_gray resources.
        if (influencerStats == null) {
            sliderView.setIndicatorVisibility(false)
        } else {
            sliderView.setIndicatorVisibility(true)
            sliderView.setIndicatorSelectedColor(GJColors.getOrRandom(com.fenraria.greenjinncoupons.R.color.default_green))
            sliderView.setIndicatorUnselectedColor(GJColors.getOrRandom(com.fenraria.greenjinncoupons.R.color.default_gray))
        }

        sliderView.setInfiniteAdapterEnabled(false)

        // Runs last so the pages rebind with the values copied above.
        adapter.notifyDataSetChanged()
    }
}
