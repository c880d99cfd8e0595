/*
 * Treats a magic-link session response as valid only when the inherited user info carries a
 * well-formed email. The check runs once and is then cached.
 */
package com.fenraria.greenjinncoupons.network.responses

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.network.responses.GJSessionResponse
import com.fenraria.common.utils.isEmail

class GJConsumeMagicLinkResponse(map: GJMap) : GJSessionResponse(map) {
    /**
     * lazy runs the isEmail check on the first isValid call only, and later calls reuse that
     * answer.
     */
    private val isValidDelegate = lazy {
        userInfo?.email.isEmail()
    }

    fun isValid(): Boolean {
        return isValidDelegate.value
    }

    companion object {
        private const val kSessions: String = "sessions"
        const val kUser: String = "user"
        const val kUserConfig: String = "user_config"
    }
}
