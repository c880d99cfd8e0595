/*
 * Holds a login session parsed from a map. The id becomes null when it is missing, empty or
 * "NULL", and isFirstLogin defaults to false when its key is absent.
 */
package com.fenraria.common.models

import com.fenraria.common.models.common.GJModel
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getBool
import com.fenraria.common.models.common.maps.getString

class Session(map: GJMap) : GJModel(map) {

  val id: SessionId? = map.getString(kSessionId).toSessionIdOrNull
  val refreshToken = map.getString(kRefreshToken)
  val isFirstLogin = map.getBool(kFirstLogin, false)

  override val toMap: GJMap get() = super.toMap
    .add(kSessionId, id)
    .add(kFirstLogin, isFirstLogin)

  companion object {
    private const val kSessionId = "session_id"
    private const val kRefreshToken = "refresh_token"
    private const val kFirstLogin = "first_login"
  }
}
