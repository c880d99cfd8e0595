/*
 * Defines the backend regions with their base urls, a LiveData holding the current region, and the
 * direct-to-consumer base url. When the "backend.url" system property is set, it replaces all of
 * these urls and is read again on every access.
 */
package com.fenraria.common.network

import android.content.Context

import androidx.lifecycle.MutableLiveData

import com.fenraria.common.utils.interfaces.GJPreparable

object GJBaseUrls : GJPreparable {

    enum class BackendRegion(private val ownUrl: String) {
        Unspecified("https://api-v1.backend.example/"),
        UsWest1("https://api-us-west.backend.example/prod/"),
        EuWest1("https://api-eu-west.backend.example/prod/");

        /** The "backend.url" system property, where set, stands for every region's url. */
        val url: String get() = System.getProperty("backend.url") ?: ownUrl

        companion object {
            val default: BackendRegion
                get() = Unspecified
        }
    }

    /**
     * Starts as Unspecified; GJEndPoints reads it on each url access.
     */
    val currentBackendRegionLiveData = MutableLiveData(BackendRegion.Unspecified)

    val directToConsumerBaseUrl get() = System.getProperty("backend.url")?.let { "${it}ecommerces/" } ?: "https://direct-to-consumer.shop.example/ecommerces/"

    override fun prepareWith(context: Context) {
        // Observing forever keeps the region LiveData active
        currentBackendRegionLiveData.observeForever { }
    }
}

/**
 * A null region maps to BackendRegion.default, which is Unspecified.
 */
fun GJBaseUrls.BackendRegion?.getOrDefault(): GJBaseUrls.BackendRegion {
    return this ?: GJBaseUrls.BackendRegion.default
}
