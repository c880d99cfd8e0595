/*
 * Asks for a magic link by email, sending the email and the country code; a null or empty email
 * fails isValid.
 */
package com.fenraria.common.network.requests

import com.fenraria.common.models.GJCountryCode
import com.fenraria.common.models.common.maps.GJMap

class GJRequestMagicLinkRequest(val email: String?, val countryCode: GJCountryCode) : GJRequest() {


    /**
     * Here the country code is sent as its name string rather than the value itself.
     */
    override val toMap: GJMap get() {
        return super.toMap
            .add("email",email)
            .add("country_code",countryCode.name)
    }

    override fun isValid(): Boolean {
        return email != null && email.isNotEmpty()
    }


}
