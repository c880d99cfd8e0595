/*
 * Retrofit calls for a receipt's lifecycle: create one, read or update it by numeric id, report
 * that its photos are uploaded, and list receipts. Ids go into the path, while list filters go
 * into query parameters.
 */
package com.fenraria.common.network.services

import com.fenraria.common.network.requests.GJInitializeReceiptRequest
import com.fenraria.common.network.requests.GJUpdateReceiptRequest
import com.fenraria.common.network.responses.GJReceiptUpdateResponse
import com.fenraria.common.network.responses.GJResponse
import com.fenraria.common.network.responses.GetReceiptResponse
import com.fenraria.common.network.responses.GetReceiptsResponse
import com.fenraria.common.network.responses.ReceiptInitializationResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ReceiptService {

    @POST("receipts")
    suspend fun initializeReceipt(@Body request: GJInitializeReceiptRequest): Response<ReceiptInitializationResponse>

    @GET("receipts/{id}")
    suspend fun getReceipt(@Path("id") id: Long): Response<GetReceiptResponse>

    /**
     * Updating posts to the same path that getReceipt reads with GET.
     */
    @POST("receipts/{id}")
    suspend fun updateReceipt(@Path("id") id: Long, @Body request: GJUpdateReceiptRequest): Response<GJReceiptUpdateResponse>

    /**
     * Sends no body, so the path id alone identifies the receipt.
     */
    @POST("receipts/{id}/all_photos_uploaded")
    suspend fun allPhotosUploaded(@Path("id") id: Long): Response<GJResponse>

    /**
     * Retrofit omits null query parameters, so with the defaults only source is sent.
     */
    @GET("receipts")
    suspend fun getReceipts(
        @Query("source") source: String,
        @Query("last_update") lastUpdate: String? = null,
        @Query("cursor") cursor: Int? = null,
    ): Response<GetReceiptsResponse>
}
