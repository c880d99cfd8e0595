/*
 * Wraps a session id string. from() builds one only when the string is non-empty and not "NULL",
 * and instances compare and hash by that string.
 */
package com.fenraria.common.models

import com.fenraria.common.utils.sha1

class SessionId private constructor(val value: String) {

  val sha1: String get() = value.sha1

  /**
   * Keeps the first four characters and replaces the rest with stars, so "abcdef12" becomes
   * "abcd****". Ids shorter than four characters show just four stars.
   */
  val obscuredValue: String get() =
    if ( value.length >= charsToShowInObscuredSessionId) {
      value.take(charsToShowInObscuredSessionId) + "*".repeat(value.length - charsToShowInObscuredSessionId)
    } else {
      "*".repeat(charsToShowInObscuredSessionId)
    }

  override fun toString(): String = value

  override fun equals(other: Any?): Boolean {
    return value == (other as? SessionId)?.value
  }

  override fun hashCode(): Int {
    return value.hashCode()
  }

  companion object {
    private const val charsToShowInObscuredSessionId = 4

    const val invalidSessionId = "NULL"

    fun from(value: String?): SessionId? {
      if (value != null && value.isAValidSessionId()) return SessionId(value)
      return null
    }
  }
}
