/*
 * Looks up a restricted user: the user string and country code go out as user and country_code,
 * and an empty user fails isValid.
 */
package com.fenraria.common.network.requests

import com.fenraria.common.models.GJCountryCode
import com.fenraria.common.models.common.maps.GJMap

class GJGetRestrictedUserRequest(val user:String, val countryCode: GJCountryCode) : GJRequest() {

    override fun isValid(): Boolean {
        return user.isNotEmpty()
    }

    override val toMap: GJMap get() {
        return super.toMap
            .add("user",user)
            .add("country_code",countryCode)
    }
    
}
