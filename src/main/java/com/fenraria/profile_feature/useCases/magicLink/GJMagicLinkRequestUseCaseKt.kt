/*
 * Logging helpers for GJMagicLinkRequestUseCase: each uses the class's simple name as the tag and
 * also as a prefix followed by "> " in the message, and only error is visible outside this file.
 */
@file:JvmName("GJMagicLinkRequestUseCaseKt")

package com.fenraria.profile_feature.useCases.magicLink

import android.util.Log

private fun GJMagicLinkRequestUseCase.msg(string: String) =
    "${GJMagicLinkRequestUseCase::class.simpleName}> ${string}"

private fun GJMagicLinkRequestUseCase.log(string: String) {
    Log.d(GJMagicLinkRequestUseCase::class.simpleName, msg(string))
}

internal fun GJMagicLinkRequestUseCase.error(string: String) {
    Log.e(GJMagicLinkRequestUseCase::class.simpleName, msg(string))
}

private fun GJMagicLinkRequestUseCase.success(string: String) {
    Log.i(GJMagicLinkRequestUseCase::class.simpleName, msg(string))
}
