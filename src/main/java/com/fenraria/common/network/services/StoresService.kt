/*
 * Fetches stores. A null lastUpdate drops the last_update query parameter, so the request goes to
 * plain stores.
 */
package com.fenraria.common.network.services

import com.fenraria.common.network.responses.GJStoresResponse
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface StoresService {
    @GET("stores")
    suspend fun getStores(@Query("last_update") lastUpdate: Long?): Response<GJStoresResponse>
}
