/*
 * Builds a radio group with one button per backend region and keeps it in step with a shared live
 * data that holds the current region. Each constructor inflates the layout and fills the group.
 * Picking a button maps its id back to a region through the enum's ordinal and publishes that
 * region. reloadData does the reverse and checks the button that matches the published region.
 */
package com.fenraria.profile_feature.activities.profile.view

import android.content.Context
import android.util.AttributeSet
import android.widget.RadioButton
import android.widget.RadioGroup
import com.fenraria.common.components.GJLayout
import com.fenraria.common.network.GJBaseUrls
import com.fenraria.common.network.getOrDefault
import com.fenraria.common.utils.GJColors
import com.fenraria.profile_feature.R

class GJBackendRegionChangingLayout : GJLayout {
    constructor(context: Context) : super(context) {
        createView()
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        createView()
    }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        createView()
    }

    private lateinit var backendRegionRadioGroup: RadioGroup


    private fun createView() {
        inflate(context, R.layout.gj_backend_region_changing_layout, this)
        collectUIObjects()
    }

    private fun collectUIObjects() {
        backendRegionRadioGroup = findViewById(R.id.backend_region_radio_group)

        // One radio button per backend region; the button id is the region's ordinal
        GJBaseUrls.BackendRegion
            .values()
            .map {region -> RadioButton(context).apply {
                text = region.name
                // The id equals the ordinal so the listener below can index values() with it; for
                // example, the third region gets id 2.
                id = region.ordinal
            }}
            .map { it.apply { setTextColor(GJColors.getOrRandom(com.fenraria.greenjinncoupons.R.color.default_gray)) } }
            .forEach { backendRegionRadioGroup.addView(it) }

        // An id outside the enum's range gives null from getOrNull, and getOrDefault then decides
        // which region is published.
        backendRegionRadioGroup.setOnCheckedChangeListener { _, id ->
            GJBaseUrls.BackendRegion.values().getOrNull(id).getOrDefault().let {
                GJBaseUrls.currentBackendRegionLiveData.value = it
            } }
    }

    override fun reloadData() {
        super.reloadData()
        GJBaseUrls.currentBackendRegionLiveData.value?.let {
            // When the checked id changes, check fires the listener above, which writes the same
            // region back to the live data.
            backendRegionRadioGroup.check(it.ordinal)
        }
    }

}
