/*
 * Extends campaign activation with a feedback reason, added under reason after link_uid and the
 * instant-app flag.
 */
package com.fenraria.common.network.requests

import com.fenraria.common.models.common.maps.GJMap

class GJActivateCampaignFeedbackRequest: GJActivateCampaignRequest() {

    var reason: String = ""

    override val toMap: GJMap get() {
        return super.toMap.add("reason",reason)
    }

    override fun isValid(): Boolean {
        // Both the reason and the inherited link part must be non-empty.
        return (reason.isNotEmpty() && sharedUrlPart.isNotEmpty())
    }

}
