/*
 * Turns a session response map into typed user, config, session, newsletter and account-deletion
 * fields, all read once when the object is built. Each property reads its own top-level key,
 * listed in the companion object. Every field except the account-deletion model becomes null when
 * its section is absent or empty.
 */
package com.fenraria.common.network.responses

import com.fenraria.common.models.AccountDeletionRequestModel
import com.fenraria.common.models.GJNewsletterStatus
import com.fenraria.common.models.Session
import com.fenraria.common.models.UserConfig
import com.fenraria.common.models.UserInfo
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getListOrEmpty
import com.fenraria.common.models.common.maps.getMapOrEmpty
import com.fenraria.common.models.common.maps.getString

public open class GJSessionResponse(map: GJMap) : GJResponse(map) {
    // User
    public val userInfo: UserInfo? =
        map.getListOrEmpty(kUser)
            .mapNotNull { it as? Map<*, *> }
            .map { GJMap(it) }
            .map { UserInfo.from(it) }
            .getOrNull(0)

    /**
     * An empty user_config map gives null rather than a config built from nothing.
     */
    public val userConfig: UserConfig? = map.getMapOrEmpty(kUserConfig).let {
        if (it.isEmpty()) null else UserConfig(GJMap(it))
    }

    // Session
    public val session: Session? = map.getListOrEmpty(kSessions).let {
        // Only the first entry of the sessions list is considered, and later entries are never
        // searched.
        val firstSession = GJMap(it.firstOrNull() as? Map<*, *>)
        if (firstSession.isEmpty()) null else Session(firstSession)
    }

    // Newsletters
    public val newsletterStatus: GJNewsletterStatus? =
        map.getString(kNewsletterStatus)
            .takeIf { it.isNotEmpty() }
            ?.let { GJNewsletterStatus.fromString(it) }

    // Account deletion request
    public val accountDeletionRequestModel: AccountDeletionRequestModel = AccountDeletionRequestModel(GJMap(map.getMapOrEmpty(kAccountDeletionRequest)))

    /**
     * kSessions is private, while the other keys stay public for use from outside.
     */
    public companion object {
        public const val kUserConfig: String = "user_config"
        public const val kAccountDeletionRequest: String = "account_deletion_request"

        // User
        public const val kUser: String = "user"

        // Session
        private const val kSessions = "sessions"

        // Newsletters
        public const val kNewsletterStatus: String = "newsletter_subscription_status"
    }
}
