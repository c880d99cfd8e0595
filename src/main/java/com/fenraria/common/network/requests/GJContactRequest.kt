package com.fenraria.common.network.requests

import com.fenraria.common.models.common.maps.GJMap

/**
 * The contact form: the sender's name and email address, a subject and a message.
 */
class GJContactRequest : GJRequest() {

    var name: String? = null
    var emailAddress: String? = null
    var subject: String? = null
    var message: String? = null

    /**
     * The name and email address come from the user's profile and may be missing; subject and
     * message must not be empty.
     */
    override fun isValid(): Boolean {
        return !subject.isNullOrEmpty() && !message.isNullOrEmpty()
    }

    override val toMap: GJMap get() {
        return super.toMap
            .add("name", name)
            .add("email", emailAddress)
            .add("subject", subject)
            .add("message", message)
    }

}
