package com.fenraria.common.network.requests

import com.fenraria.common.models.common.maps.GJMap

class GJRatingRequest(
    val rating: Int?,
    val action: String
) : GJRequest() {

    /**
     * Any non-null rating passes. No range is enforced, so zero or negative values are sent.
     */
    override fun isValid(): Boolean {
        return rating != null && action.isNotEmpty()
    }

    override fun getToMap(): GJMap {
        return super.getToMap()
            .add("rating", rating)
            .add("action", action)
    }

}
