/*
 * Logging helpers for the use case that use the class's simple name both as the Log tag and as a
 * prefix on each message.
 */
@file:JvmName("GJCollectTreasureLinkUseCaseKt")

package com.fenraria.common.useCase

import android.util.Log

private val GJCollectTreasureLinkUseCase.className: String? get() = GJCollectTreasureLinkUseCase::class.simpleName

private fun GJCollectTreasureLinkUseCase.msg(string: String) = "$className> $string"

internal fun GJCollectTreasureLinkUseCase.log(string: String) = Log.d(className, msg(string))

internal fun GJCollectTreasureLinkUseCase.error(string: String) = Log.e(className, msg(string))
