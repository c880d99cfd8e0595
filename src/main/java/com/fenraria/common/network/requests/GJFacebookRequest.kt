/*
 * Builds a Facebook sign-in body from a token and country code, valid only with a non-null,
 * non-empty token.
 */
package com.fenraria.common.network.requests

import com.fenraria.common.models.GJCountryCode
import com.fenraria.common.models.common.maps.GJMap

class GJFacebookRequest(
    private val token: String? = null,
    private val countryCode: GJCountryCode,
) : GJRequest() {

    override fun isValid(): Boolean {
        return (token != null && token.isNotEmpty())
    }

    override val toMap: GJMap get() {
        // Besides token and country_code, fixed values go out: an empty device_token, policy 1 and
        // user true.
        return super.toMap
            .add("token", token)
            .add("device_token", "")
            .add("policy","1")
            .add("user","true")
            .add("country_code",countryCode)
    }
}
