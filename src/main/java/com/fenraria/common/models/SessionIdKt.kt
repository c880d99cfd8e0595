/*
 * Null-tolerant helpers that check a string and convert it into a SessionId.
 */
@file:JvmName("SessionIdKt")

package com.fenraria.common.models

fun String?.isAValidSessionId(): Boolean {
  return this?.isNotEmpty() == true && this != SessionId.invalidSessionId
}

val String?.toSessionIdOrNull: SessionId?
  get() = SessionId.from(this)
