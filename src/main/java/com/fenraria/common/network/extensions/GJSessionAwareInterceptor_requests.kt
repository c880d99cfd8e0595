/*
 * Builds a POST to the refresh-login endpoint that sends the refresh token as a Bearer
 * Authorization header with a fixed JSON body.
 */
package com.fenraria.common.network.extensions

import com.fenraria.common.network.GJEndPoints
import com.fenraria.common.network.interceptors.GJSessionAwareInterceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

inline fun GJSessionAwareInterceptor.refreshLoginRequest(refreshToken: String): Request =
    Request.Builder()
        .let { request ->
            request.url(GJEndPoints.refreshLoginUrl)
                .addHeader("Authorization", "Bearer $refreshToken")
                .post("{\"user\":true}".toRequestBody("application/json; charset=utf-8".toMediaType()))
        }
        .build()
