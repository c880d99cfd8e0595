/*
 * Submits a rating value with an action string; a null value or an empty action fails isValid.
 */
package com.fenraria.common.network.requests

import com.fenraria.common.models.common.maps.GJMap

class GJRatingRequest(
    val value: Int?,
    val action: String
) : GJRequest() {

    override fun isValid(): Boolean {
        return value != null && action.isNotEmpty()
    }

    override val toMap: GJMap get() {
        return super.toMap
            .add("rating", value)
            .add("action", action)
    }

}
