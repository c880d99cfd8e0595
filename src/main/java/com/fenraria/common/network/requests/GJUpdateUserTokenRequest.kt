/*
 * Builds a request that adds a single token to the base request map, and is valid only when the
 * token is not empty.
 */
package com.fenraria.common.network.requests

import com.fenraria.common.models.common.maps.GJMap

class GJUpdateUserTokenRequest(val token : String) : GJRequest() {
    override val toMap: GJMap
        get() = super.toMap.add("token",token)

    override fun isValid(): Boolean {
        return token.length > 0
    }


}
