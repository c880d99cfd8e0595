/*
 * Sends a newsletter flag string under newsletter; a null or empty flag fails isValid.
 */
package com.fenraria.common.network.requests

import com.fenraria.common.models.common.maps.GJMap

class GJUpdateNewsletterFlagRequest(private val flag: String?): GJRequest() {

    override fun isValid(): Boolean {
        return flag != null && flag.isNotEmpty()
    }

    override val toMap: GJMap get() {
        return super.toMap
            .add("newsletter", flag)
    }

}
