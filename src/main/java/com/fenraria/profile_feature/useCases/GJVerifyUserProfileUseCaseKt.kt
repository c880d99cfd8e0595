/*
 * Logs verification use case messages through GJLogger, tagged with UserInfo and the caller's
 * class.
 */
package com.fenraria.profile_feature.useCases

import com.fenraria.common.models.UserInfo
import com.fenraria.common.utils.GJLogger

internal fun GJVerifyUserProfileUseCase.log(message: String): GJLogger? = GJLogger.logOperationOn(UserInfo::class.java, this::class.java, message)
