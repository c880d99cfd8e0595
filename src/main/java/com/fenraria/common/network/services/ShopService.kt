/*
 * Retrofit call that fetches the shop list with a GET on shops and takes no parameters.
 */
package com.fenraria.common.network.services

import com.fenraria.common.network.responses.GJShopsResponse
import retrofit2.Response
import retrofit2.http.GET

interface ShopService {
    @GET("shops")
    suspend fun getShops(): Response<GJShopsResponse>
}
