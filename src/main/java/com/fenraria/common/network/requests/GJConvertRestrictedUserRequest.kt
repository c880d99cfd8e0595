package com.fenraria.common.network.requests

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.isAValidPassword

/**
 * Turns the current restricted (anonymous) user into a full user with these credentials.
 */
class GJConvertRestrictedUserRequest(email: String, val password: String) : GJEmailRequest(email) {

    override fun isValid(): Boolean {
        return super.isValid() && password.isAValidPassword()
    }

    override val toMap: GJMap get() {
        return super.toMap
            .add("password", password as Any)
    }

}
