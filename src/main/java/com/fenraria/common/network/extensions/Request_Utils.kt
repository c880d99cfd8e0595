/*
 * Helpers that swap the Bearer session token on a request and copy a GJMap of headers onto a
 * request builder.
 */
package com.fenraria.common.network.extensions

import com.fenraria.common.models.SessionId
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.isAValidSessionId
import okhttp3.Request

/**
 * Takes the id's value and passes it to the String overload.
 */
inline fun Request.withReplacedSessionId(sessionId: SessionId?): Request =
    withReplacedSessionId(sessionId?.value)

/**
 * A null or invalid id returns the request unchanged. header() replaces an existing
 * Authorization header.
 */
inline fun Request.withReplacedSessionId(sessionId: String?): Request =
    sessionId
        ?.takeIf { sessionId.isAValidSessionId() }
        ?.let {
            newBuilder()
                .header("Authorization", "Bearer $it")
                .build()
        }
    ?: this

/**
 * header() replaces rather than appends, so a key already on the builder ends up with the map's
 * value.
 */
fun Request.Builder.headersFrom(map: GJMap): Request.Builder {
    map.toStringsMap.forEach { header ->
        header(header.key, header.value)
    }
    return this
}
