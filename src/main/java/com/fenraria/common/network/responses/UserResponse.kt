/*
 * Builds user info, user config, a pending account-deletion request and the newsletter status from
 * one reply map, each computed once at construction.
 */
package com.fenraria.common.network.responses

import com.fenraria.common.models.AccountDeletionRequestModel
import com.fenraria.common.models.GJNewsletterStatus
import com.fenraria.common.models.UserConfig
import com.fenraria.common.models.UserInfo
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getListOrEmpty
import com.fenraria.common.models.common.maps.getMapOrEmpty
import com.fenraria.common.models.common.maps.getString

class UserResponse(
    map: GJMap
) : GJResponse(map) {
    /**
     * Only the first user entry is used. A missing list or a non-map entry passes null to GJMap.
     */
    val userInfo = UserInfo.from(GJMap(map.getListOrEmpty("user").firstOrNull() as? Map<*,*>))
    val userConfig = UserConfig(GJMap(map.getMapOrEmpty("user_config")))
    /**
     * Kept only when toExecuteAt is set, so an absent deletion object yields null.
     */
    val accountDeletionRequestModel: AccountDeletionRequestModel? =
        AccountDeletionRequestModel(GJMap(map.getMapOrEmpty("account_deletion_request"))).takeIf { it.toExecuteAt != null}
    /**
     * A missing or empty status string gives null without calling fromString.
     */
    val newsletterStatus: GJNewsletterStatus? =
        map
            .getString("newsletter_subscription_status")
            ?.takeIf { it.isNotEmpty() }
            ?.let {
                GJNewsletterStatus.fromString(it)
            }
}
