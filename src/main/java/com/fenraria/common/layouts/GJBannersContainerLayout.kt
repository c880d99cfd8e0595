/*
 * Lists banner models in a vertical RecyclerView through a GJBannersAdapter. Callers set
 * bannerModels and call reloadData. reloadData sorts the models with
 * GJBannerModel.higherPriorityLowerIndexComparator, turns them into the adapter's model list and
 * dispatches only the differences to the adapter. Taps on a banner reach onTapOnBanner through the
 * adapter's own callback.
 */
package com.fenraria.common.layouts

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fenraria.common.adapters.GJBannersAdapter
import com.fenraria.common.components.GJLayout
import com.fenraria.common.models.bannerModels.GJBannerModel

class GJBannersContainerLayout : GJLayout {
    private lateinit var recyclerView: RecyclerView
    private val adapter = GJBannersAdapter()
    var onTapOnBanner: ((GJBannerModel) -> Unit)? = null
    var bannerModels: Collection<GJBannerModel> = listOf()

    constructor(context: Context) : super(context) {
        createView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        createView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        createView()
    }

    private fun createView() {
        inflate(context, com.fenraria.common.R.layout.gj_layout_banners_container, this)
        recyclerView = findViewById(com.fenraria.common.R.id.recycler_view)
        // The adapter's callback is set once and reads onTapOnBanner at tap time, so a callback
        // assigned after construction still takes effect.
        adapter.onTapOnBanner = { bannerModel ->
            onTapOnBanner?.let {
                it(bannerModel)
            }
            Unit
        }
        recyclerView.adapter = adapter
        recyclerView.layoutManager =
            LinearLayoutManager(recyclerView.context, LinearLayoutManager.VERTICAL, false)
        reloadData()
    }

    override fun reloadData() {
        super.reloadData()
        val oldList = adapter.models
        // sortedWith returns a new list, so bannerModels itself keeps the caller's order.
        val newList = GJBannersAdapter.modelListFrom(bannerModels.sortedWith(GJBannerModel.higherPriorityLowerIndexComparator))
        adapter.models = newList
        // The old list is captured before the swap, and the adapter already holds the new list
        // when the diff's insert, remove and move notifications reach it.
        DiffUtil.calculateDiff(GJBannerModel.Companion.DiffCallback(oldList, newList)).dispatchUpdatesTo(adapter)
    }
}
