/*
 * Base request holding an email, valid only when isEmail accepts it, and sending it under the
 * email key for subclasses to extend.
 */
package com.fenraria.common.network.requests

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.utils.isEmail

open class GJEmailRequest(val email: String) : GJRequest() {

    override fun isValid() = email.isEmail()

    override val toMap: GJMap get() {
        return super.toMap.add("email", email)
    }
}
