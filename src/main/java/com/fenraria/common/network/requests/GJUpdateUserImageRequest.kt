/*
 * Uploads a user image given as a base64 string under avatar_data; a null or empty string fails
 * isValid.
 */
package com.fenraria.common.network.requests

import com.fenraria.common.models.common.maps.GJMap

class GJUpdateUserImageRequest(private val base64String: String?): GJRequest() {


    override fun isValid(): Boolean {
        return base64String != null && base64String.isNotEmpty()
    }


    override val toMap: GJMap get() {
        return super.toMap
            .add("avatar_data", base64String)
    }


}
