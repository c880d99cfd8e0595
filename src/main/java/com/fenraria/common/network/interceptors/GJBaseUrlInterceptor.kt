/*
 * Rewrites each request URL by replacing the Unspecified placeholder base URL with the backend
 * region read through getOrDefault from GJBaseUrls' current region live data; the region is read
 * again on every call.
 */
package com.fenraria.common.network.interceptors

import com.fenraria.common.network.GJBaseUrls
import com.fenraria.common.network.getOrDefault
import okhttp3.Interceptor
import okhttp3.Response

class GJBaseUrlInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val backendRegion = GJBaseUrls.currentBackendRegionLiveData.value.getOrDefault()
        val requestUrl = chain.request().url.toString()
        return if (requestUrl.startsWith(backendRegion.url)) { // We have already replaced the unspecified url for the one chosen for the user
            chain.proceed(chain.request())
        } else {
            // Every occurrence of the Unspecified URL in the string is replaced, and a URL that
            // contains no occurrence passes through unchanged.
            chain.proceed(
                chain.request()
                    .newBuilder()
                    .url(requestUrl.replace(GJBaseUrls.BackendRegion.Unspecified.url, backendRegion.url))
                    .build()
            )
        }
    }
}
