/*
 * Parses two feature flags from a map, each defaulting to false when its key is absent, and writes
 * them back under the same keys in toMap.
 */
package com.fenraria.common.models

import com.fenraria.common.models.common.GJModel
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getBool

class UserConfig(map: GJMap) : GJModel(map) {

  val isOtherShopsButtonEnabled = map.getBool(kOtherShopsButton, false)
  val loginWithFacebook = map.getBool(kLoginWithFacebook, false)

  override val toMap get() = super.toMap
    .add(kOtherShopsButton, isOtherShopsButtonEnabled)
    .add(kLoginWithFacebook, loginWithFacebook)

  companion object {
    private const val kOtherShopsButton = "ENABLE_OTHER_STORES"
    private const val kLoginWithFacebook = "LOGIN_WITH_FACEBOOK"
    const val sharedPreferenceKey = "UserConfig"
  }
}
