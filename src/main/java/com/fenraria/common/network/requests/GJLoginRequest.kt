/*
 * Collects email and password for a login, sending them with an empty device_token and user true;
 * isValid needs a well-formed email and a password accepted by isAValidPassword.
 */
package com.fenraria.common.network.requests

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.isAValidPassword
import com.fenraria.common.utils.isEmail

class GJLoginRequest : GJRequest() {


    var email: String? = null
    var password: String? = null

    override val toMap: GJMap get() {
        return super.toMap
            .add("email",email)
            .add("password", password)
            .add("device_token", "")
            .add("user", "true")
    }

    override fun isValid(): Boolean {
        // Copies the mutable properties into locals so the null checks smart-cast and hold for the
        // calls that follow.
        val email = this.email
        val password = this.password

        return ((email != null && email.isEmail()) && (password != null && password.isAValidPassword()))
    }


}
