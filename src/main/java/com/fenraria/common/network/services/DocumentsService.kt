/*
 * Fetches documents by key. The leading slash makes Retrofit resolve the path from the host root.
 */
package com.fenraria.common.network.services

import com.fenraria.common.network.responses.DocumentsResponse
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface DocumentsService {

    @GET("/documents")
    suspend fun documents(@Query("key") key: String): Response<DocumentsResponse>
}
