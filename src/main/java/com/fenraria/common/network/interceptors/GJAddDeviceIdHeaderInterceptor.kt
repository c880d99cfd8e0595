/*
 * Tags each outgoing request with a device-id header whose value is computed once, when the
 * interceptor is constructed.
 */
package com.fenraria.common.network.interceptors

import android.content.Context
import com.fenraria.common.GJUniqueIdProvider
import okhttp3.Interceptor
import okhttp3.Response

class GJAddDeviceIdHeaderInterceptor(context: Context) : Interceptor {

    companion object {
        private const val kDeviceId = "device-id"
    }

    private val uniqueIdProvider: String = GJUniqueIdProvider.value(context).toString()

    /**
     * addHeader appends rather than replaces, so a request that already carries device-id ends up
     * with two values.
     */
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(
        chain.request().newBuilder()
            .addHeader(kDeviceId, uniqueIdProvider)
            .build()
    )
}
