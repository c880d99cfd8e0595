package com.fenraria.common.models.shops

import com.fenraria.common.models.common.GJAssets
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getString

class GJShopAssets : GJAssets {
    companion object {

        private const val kActiveIconUrl = "icon_active_url"
        private const val kInactiveIconUrl = "icon_inactive_url"
        private const val kPinIconUrl = "pin_url"
    }
    /** The URL for the shop's active icon  */
    val activeIconURL: String?

    /** The URL for the shop's inactive icon  */
    val inactiveIconURL: String?

    /** The URL for the shop's pin icon  */
    val pinIconURL: String?

    constructor(map: GJMap): super(map) {
        // Each icon URL is optional, and a missing key leaves it null.
        activeIconURL = map.getString(kActiveIconUrl, null)
        inactiveIconURL = map.getString(kInactiveIconUrl, null)
        pinIconURL = map.getString(kPinIconUrl, null)
    }

    override val toMap: GJMap get() {
        // Parent entries come first, then the three icon URLs. getAssetsURLs reads every value of
        // this map.
        return super.toMap.add(kActiveIconUrl, activeIconURL).add(kInactiveIconUrl, inactiveIconURL).add(kPinIconUrl, pinIconURL)
    }
}
