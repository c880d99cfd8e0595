/*
 * Activates a campaign from a shared link, sending the link part as link_uid and the instant-app
 * flag as is_app_clip_or_instant_app.
 */
package com.fenraria.common.network.requests

import com.fenraria.common.models.common.maps.GJMap

open class GJActivateCampaignRequest(
    var sharedUrlPart: String = "",
    var isInstantApp: Boolean? = false) : GJRequest() {

    override val toMap: GJMap get() {
        return super.toMap
            .add(kLinkUID, sharedUrlPart)
            .add(kIsAppClipOrInstantApp, isInstantApp ?: false)
    }

    /**
     * Only a non-empty link part makes the request valid; the flag is not checked.
     */
    override fun isValid(): Boolean {
        return (sharedUrlPart.isNotEmpty())
    }


    companion object {
        const val kLinkUID = "link_uid"
        const val kIsAppClipOrInstantApp = "is_app_clip_or_instant_app"
    }

}
