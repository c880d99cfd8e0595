/*
 * Measures each HTTP exchange by reading the request and response body sizes around
 * `chain.proceed`, then hands both sizes to `GJTrafficMonitorStats.increase`, keyed by the
 * response's URL host. The sizes are recorded in a coroutine, so `intercept` returns the response
 * without waiting for the stats to be saved.
 */
package com.fenraria.common.network.interceptors

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import okhttp3.Interceptor
import okhttp3.Response

class GJTrafficMonitorInterceptor() : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // `contentLength()` gives -1 when the length is unknown; `takeIf` turns that into null,
        // which `increase` counts as 0 bytes.
        val requestBytes = request.body?.contentLength()?.takeIf { it >= 0 }
        val response = chain.proceed(request)
        val responseBytes = response.body?.contentLength()?.takeIf { it >= 0 }
        val urlHost = response.request.url.host
        log("$urlHost Response ---length: $responseBytes")
        // Both increments run one after the other in a single coroutine, and each takes the stats
        // mutex in turn.
        MainScope().launch {
            GJTrafficMonitorStats.increase(urlHost, responseBytes)
            GJTrafficMonitorStats.increase(urlHost, requestBytes)
        }
        log("$urlHost Request ----length: $requestBytes")
        return response
    }

    private fun log(message: String) {
    }

    private fun error(message: String) {
    }
}
