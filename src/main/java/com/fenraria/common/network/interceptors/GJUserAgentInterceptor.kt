/*
 * Rebuilds each outgoing request with the headers from `GJNetworkHeaders.map`, applied through
 * `headersFrom`, and passes it down the chain, returning that call's response directly.
 */
package com.fenraria.common.network.interceptors

import com.fenraria.common.network.extensions.GJNetworkHeaders
import com.fenraria.common.network.extensions.headersFrom
import okhttp3.Interceptor
import okhttp3.Response

class GJUserAgentInterceptor() : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
            .newBuilder()
            .headersFrom(GJNetworkHeaders.map)
            .build()
        return chain.proceed(request)
    }

}
