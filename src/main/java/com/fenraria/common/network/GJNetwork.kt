/*
 * Central HTTP setup for the app, built around a required call to prepareWith with a Context. That
 * call stores the session and device-id interceptors and the connectivity manager, and builds a
 * disk-cached OkHttp client behind the default Coil image loader. The two Retrofit creators are
 * built lazily on first access and throw a RuntimeException if prepareWith has not run yet; the
 * monolith creator also needs GJBaseUrls prepared. s3HttpClient needs no preparation.
 * isConnectedToInternet reads the stored connectivity manager.
 */
package com.fenraria.common.network

import android.content.Context
import android.net.ConnectivityManager

import coil.ImageLoader
import coil.request.CachePolicy

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.network.interceptors.GJAddDeviceIdHeaderInterceptor
import com.fenraria.common.network.interceptors.GJBaseUrlInterceptor
import com.fenraria.common.network.interceptors.GJRequestsLoggingInterceptor
import com.fenraria.common.network.interceptors.GJSessionAwareInterceptor
import com.fenraria.common.network.interceptors.GJTrafficMonitorInterceptor
import com.fenraria.common.network.interceptors.GJUserAgentInterceptor
import com.fenraria.common.utils.interfaces.GJPreparable

import java.io.File
import java.util.concurrent.TimeUnit

import okhttp3.Cache
import okhttp3.OkHttpClient

import retrofit2.Retrofit

/**
 * > Network configuration definition
 */
object GJNetwork : GJPreparable {

    private const val timeoutInSecondForConnection = 10L
    private const val timeoutInSecond = 30L

    const val kPost = "POST"

    /**
     * Standard HTTP status codes, Unauthorized and Payload Too Large, exposed for callers that
     * compare response codes.
     */
    const val invalidSessionIdResponseCode = 401
    const val payloadTooLargeResponseCode = 413

    /**
     * Nullable rather than lateinit so the lazy creators can test for null and throw a clear "NOT
     * prepared" error.
     */
    private var sessionAwareInterceptor: GJSessionAwareInterceptor? = null
    private var addDeviceIdHeaderInterceptor: GJAddDeviceIdHeaderInterceptor? = null
    private var connectivityManager: ConnectivityManager? = null
    private lateinit var coilHttpClient: OkHttpClient

    /**
     * Lateinit, so reading it before prepareWith throws UninitializedPropertyAccessException.
     */
    lateinit var defaultImageLoader: ImageLoader

    /**
     * The base URL comes from the region value read at first access; because this is lazy, the
     * Retrofit instance is not rebuilt if the region value changes later.
     */
    val monolithRetrofitServicesCreator by lazy {
        val sessionAwareInterceptor = sessionAwareInterceptor
            ?: throw RuntimeException("GJNetwork NOT prepared")

        val addDeviceIdHeaderInterceptor = addDeviceIdHeaderInterceptor
            ?: throw RuntimeException("GJNetwork NOT prepared")

        val currentBackendRegionLiveData = GJBaseUrls.currentBackendRegionLiveData
            ?: throw RuntimeException("GJBaseUrls NOT prepared")

        // Application interceptors run in the order added: session-aware, then base URL, then
        // traffic monitor. Network interceptors (user agent, device id, logging) run after them,
        // and only when a request actually goes to the network. cache(null) turns off OkHttp
        // response caching.
        val httpClient: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(timeoutInSecondForConnection, TimeUnit.SECONDS)
            .readTimeout(timeoutInSecond, TimeUnit.SECONDS)
            .writeTimeout(timeoutInSecond, TimeUnit.SECONDS)
            .addInterceptor(sessionAwareInterceptor)
            .cache(null)
            .addNetworkInterceptor(GJUserAgentInterceptor())
            .addNetworkInterceptor(addDeviceIdHeaderInterceptor)
            .addNetworkInterceptor(GJRequestsLoggingInterceptor())
            .addInterceptor(GJBaseUrlInterceptor())
            .addInterceptor(GJTrafficMonitorInterceptor())
            .build()

        Retrofit.Builder()
            .baseUrl(currentBackendRegionLiveData.value.getOrDefault().url)
            .client(httpClient)
            .addConverterFactory(GJMap.gsonConverterFactory)
            .build()
    }

    val directToConsumerServicesCreator by lazy {
        val sessionAwareInterceptor = sessionAwareInterceptor
            ?: throw RuntimeException("GJNetwork NOT prepared")

        val addDeviceIdHeaderInterceptor = addDeviceIdHeaderInterceptor
            ?: throw RuntimeException("GJNetwork NOT prepared")

        // Same chain as the monolith client but without GJBaseUrlInterceptor; the literal timeouts
        // equal the shared constants (10 s connect, 30 s read and write).
        val httpClient: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10L, TimeUnit.SECONDS)
            .readTimeout(30L, TimeUnit.SECONDS)
            .writeTimeout(30L, TimeUnit.SECONDS)
            .addInterceptor(sessionAwareInterceptor)
            .cache(null)
            .addNetworkInterceptor(GJUserAgentInterceptor())
            .addNetworkInterceptor(addDeviceIdHeaderInterceptor)
            .addNetworkInterceptor(GJRequestsLoggingInterceptor())
            .addInterceptor(GJTrafficMonitorInterceptor())
            .build()

        Retrofit.Builder()
            .baseUrl(GJBaseUrls.directToConsumerBaseUrl)
            .client(httpClient)
            .addConverterFactory(GJMap.gsonConverterFactory)
            .build()
    }

    /**
     * Carries neither the session nor the device-id interceptor, so its requests get no headers
     * from them, and it can be created before prepareWith.
     */
    val s3HttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(timeoutInSecondForConnection, TimeUnit.SECONDS)
            .readTimeout(timeoutInSecond, TimeUnit.SECONDS)
            .writeTimeout(timeoutInSecond, TimeUnit.SECONDS)
            .cache(null)
            .addNetworkInterceptor(GJUserAgentInterceptor())
            .addNetworkInterceptor(GJRequestsLoggingInterceptor())
            .addInterceptor(GJTrafficMonitorInterceptor())
            .build()
    }

    override fun prepareWith(context: Context) {
        sessionAwareInterceptor = GJSessionAwareInterceptor(context)
        addDeviceIdHeaderInterceptor = GJAddDeviceIdHeaderInterceptor(context)
        // Cast to a nullable type, so a missing service leaves the field null and
        // isConnectedToInternet returns false.
        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

        // Separate OkHttpClient with an HTTP disk cache, used by Coil
        coilHttpClient = OkHttpClient.Builder()
            .connectTimeout(timeoutInSecondForConnection, TimeUnit.SECONDS)
            .readTimeout(timeoutInSecond, TimeUnit.SECONDS)
            .writeTimeout(timeoutInSecond, TimeUnit.SECONDS)
            .cache(
                Cache(
                    directory = File(context.applicationContext.cacheDir, "http_cache"),
                    maxSize = 200L * 1024L * 1024L // 200 MiB
                )
            )
            .addNetworkInterceptor(GJUserAgentInterceptor())
            .addNetworkInterceptor(GJRequestsLoggingInterceptor())
            .addInterceptor(GJTrafficMonitorInterceptor())
            .build()

        // Both disk and network cache policies are enabled, so Coil may both serve and store
        // cached images. Calling prepareWith again replaces this loader, while creators already
        // built keep the interceptors from their first access.
        defaultImageLoader = ImageLoader.Builder(context)
            .okHttpClient { coilHttpClient }
            .diskCachePolicy(CachePolicy.ENABLED)
            .networkCachePolicy(CachePolicy.ENABLED)
            .build()
    }

    /**
     * Returns false both before prepareWith and when there is no active network.
     */
    @Suppress("DEPRECATION")
    fun isConnectedToInternet(): Boolean {
        val activeNetworkInfo = connectivityManager?.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }
}
