/*
 * Lets callers, including Java callers through GJAppVersionKt, replace a null version with 1.0.0.
 */
@file:JvmName("GJAppVersionKt")

package com.fenraria.common.models

val GJAppVersion?.orReallyOldVersion: GJAppVersion
    get() = this ?: GJAppVersion.reallyOldVersion
