/*
 * Copies already-encoded form fields from one body into a builder, and formats a media type as
 * type/subtype with its parameters left off.
 */
package com.fenraria.common.network.extensions

import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * A body that is not a FormBody adds nothing; fields are copied in index order and are not encoded
 * again.
 */
inline fun FormBody.Builder.addEncodedFrom(body: RequestBody) =
    (body as? FormBody)?.let {
        repeat(it.size) { index ->
            addEncoded(name = it.encodedName(index), value = it.encodedValue(index))
        }
        this
    } ?: this

inline val MediaType.typeSubType: String get() = "${type}/${subtype}"
