/*
 * Adds an errorResponse property to Retrofit responses. It parses the error body only when
 * safeIsSuccessful is false.
 */
@file:JvmName("GJErrorResponseKt")

package com.fenraria.common.network.responses

import com.fenraria.common.network.extensions.safeIsSuccessful
import retrofit2.Response

/**
 * A null receiver always yields null, because takeUnless returns the receiver or null.
 */
val <T>Response<T>?.errorResponse: GJErrorResponse?
    get() = takeUnless{ it.safeIsSuccessful }?.let { GJErrorResponse(it) }
