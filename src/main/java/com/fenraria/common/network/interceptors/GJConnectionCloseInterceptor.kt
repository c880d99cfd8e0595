/*
 * Makes every request skip the cache and replaces any Connection header with "close", so the
 * connection is not kept alive after the response.
 */
package com.fenraria.common.network.interceptors

import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Response

class GJConnectionCloseInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
            .cacheControl(CacheControl.FORCE_NETWORK)
            .header("Connection", "close")
            .build()
        return chain.proceed(request)
    }
}
