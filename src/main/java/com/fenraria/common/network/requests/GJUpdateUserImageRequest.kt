package com.fenraria.common.network.requests

import com.fenraria.common.models.common.maps.GJMap

class GJUpdateUserImageRequest(private val base64String: String?): GJRequest() {


    override fun isValid(): Boolean {
        return base64String != null && base64String.isNotEmpty()
    }


    /**
     * The base64 image string is sent under "avatar_data". A null or empty string is rejected.
     */
    override fun getToMap(): GJMap {
        return super.getToMap()
            .add("avatar_data", base64String)
    }


}
