/*
 * Reads string-based values from a GJMap, building each one on getString, which returns only
 * values stored as String and otherwise the given default, so a number stored under a key is not
 * converted.
 */
package com.fenraria.common.models.common.maps

import com.fenraria.common.models.common.Email
import com.fenraria.common.models.common.toEmailOrNull
import com.fenraria.common.models.isAValidPassword
import com.fenraria.common.network.extensions.toURLOrNull
import java.util.UUID

//region UUID
fun GJMap.getUUID(key: String, defaultValue: UUID? = GJMap.defaultUUIDValue): UUID? {
    // For a missing key, getString returns an empty string, which makes UUID.fromString throw, so
    // defaultValue is returned.
    return this.get(key) as? UUID ?: kotlin.runCatching { UUID.fromString(getString(key)) }
        .getOrElse { defaultValue }
}
//endregion

fun GJMap.getString(key: String): String = getString(key, "") ?: ""

fun GJMap.getString(key: String, default: String?): String? = this.get(key).let { it as? String } ?: default

fun GJMap.getURLString(key: String, defaultValue: String? = null): String? {
    return getString(key, null)
        ?.toURLOrNull?.toString() ?: defaultValue
}

fun GJMap.getPassword(key: String): String? {
    val strPassword = getString(key)
    return if (strPassword.isAValidPassword()) strPassword else null
}

fun GJMap.getEmail(key: String): Email? {
    return getString(key, null).toEmailOrNull
}
