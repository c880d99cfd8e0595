/*
 * Parses a restricted-user creation reply. The user, credentials and session each come from the
 * first map in their list, and the user config comes from a nested object. Each of these fields is
 * null when its source is absent.
 */
package com.fenraria.common.network.responses

import com.fenraria.common.models.GJUserCredentials
import com.fenraria.common.models.SessionId
import com.fenraria.common.models.UserConfig
import com.fenraria.common.models.UserInfo
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getListOrEmpty
import com.fenraria.common.models.common.maps.getMapOrEmpty
import com.fenraria.common.models.common.maps.getString

class GJRestrictedUserCreationResponse(map: GJMap) : GJResponse(map) {
    /**
     * Every map entry is converted, but only the first result is kept. The value is null if the
     * list is empty or holds no maps.
     */
    val userInfo: UserInfo? = map.getListOrEmpty("user")
        .filterIsInstance<Map<*, *>>()
        .map { GJMap(it) }
        .map { UserInfo.from(it) }
        .firstOrNull()

    /**
     * Null when "user_config" is missing or empty.
     */
    val userConfig: UserConfig? = map.getMapOrEmpty("user_config").takeIf{ it.isNotEmpty() }?.run{ UserConfig(GJMap(this)) }

    /**
     * The first credentials map gets type Restricted and a "username" copied from its "email".
     * Without any map, an empty GJMap is used. The result is null unless the built credentials
     * report isValid.
     */
    val credentials: GJUserCredentials? = map.getListOrEmpty("credentials")
        .filterIsInstance<Map<*, *>>()
        .map { GJMap(it) }
        .firstOrNull()
        ?.add("type", GJUserCredentials.Type.Restricted.name)
        ?.apply { add("username", get("email")) }
        .run{ GJUserCredentials(this ?: GJMap()) }
        .takeIf{ it.isValid }

    /**
     * Reads "session_id" from the first session map with a null default. SessionId.from receives
     * that value as-is.
     */
    val sessionId: SessionId? = map.getListOrEmpty("sessions")
        .filterIsInstance<Map<*, *>>()
        .map { GJMap(it) }
        .map { SessionId.from(it.getString("session_id", null)) }
        .firstOrNull()

    /**
     * Reads the same sessions list a second time and takes the first map's "refresh_token", or
     * null.
     */
    val refreshToken: String? = map.getListOrEmpty("sessions")
        .filterIsInstance<Map<*, *>>()
        .map { GJMap(it) }
        .map { it.getString("refresh_token", null) }
        .firstOrNull()
}
