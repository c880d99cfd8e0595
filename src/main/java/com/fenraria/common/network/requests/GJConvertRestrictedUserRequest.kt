package com.fenraria.common.network.requests

/**
 * The body of UserService.convertRestrictedUser, which nothing calls; it holds no fields of its own.
 */
class GJConvertRestrictedUserRequest : GJRequest() {

    override fun isValid(): Boolean {
        return true
    }

}
