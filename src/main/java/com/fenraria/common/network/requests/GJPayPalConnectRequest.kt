/*
 * Sends a PayPal access token under access_token; an empty token fails isValid.
 */
package com.fenraria.common.network.requests

import com.fenraria.common.models.common.maps.GJMap

class GJPayPalConnectRequest(val accessToken:String) : GJRequest() {

    override fun isValid(): Boolean {
        return accessToken.isNotEmpty()
    }

    override val toMap: GJMap get() {
        return super.toMap.add("access_token", accessToken)
    }

}
