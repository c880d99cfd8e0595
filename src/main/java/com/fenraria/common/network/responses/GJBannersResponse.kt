/*
 * Turns each map entry of the banners list into a banner model and skips entries that are not
 * maps. A missing list gives no banners.
 */
package com.fenraria.common.network.responses

import com.fenraria.common.models.bannerModels.GJBannerModel
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getListOrEmpty

class GJBannersResponse(map: GJMap) : GJResponse(map) {

    val banners: Collection<GJBannerModel> = map.getListOrEmpty(kBanners).filterIsInstance<Map<String, Any?>>().map { GJMap(it) }.map { GJBannerModel(it) }

    companion object {
        const val kBanners = "banners"
    }
}
