/*
 * Times each request and formats two summaries: one before proceeding, with method, URL,
 * connection and headers, and one after, with status code, final URL, elapsed time and headers.
 */
package com.fenraria.common.network.interceptors

import com.fenraria.common.utils.GJTimeUtils
import okhttp3.Interceptor
import okhttp3.Response

class GJRequestsLoggingInterceptor : Interceptor {

    private val requestMessage = "Sending %s request %s on %s%n%s"
    private val responseMessage = "Received response code %d for %s in %s%n%s"

    override fun intercept(chain: Interceptor.Chain): Response {
        // The start time is taken before proceeding, so the elapsed time covers everything further
        // down the chain.
        val t1 = System.nanoTime()
        // In an application interceptor chain.connection() is null, which %s prints as "null".
        val request = String.format(
            requestMessage,
            chain.request().method,
            chain.request().url,
            chain.connection(),
            chain.request().headers
        )
        log(request)
        val response = chain.proceed(chain.request())
        // response.request.url is the request that produced this response, which can differ from
        // the one sent if redirects or later interceptors changed it.
        val message = String.format(
            responseMessage,
            response.code,
            response.request.url,
            GJTimeUtils.elapsedSecondsStringFrom(t1),
            response.headers
        )
        // isSuccessful means a code from 200 to 299; any other code goes to error.
        if (response.isSuccessful) {
            log(message)
        } else {
            error(message)
        }
        return response
    }

    private fun log(message: String) {}

    private fun error(message: String) {}
}
