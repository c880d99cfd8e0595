/*
 * Retrofit call that posts a contact request as the body to the relative path contact.
 */
package com.fenraria.common.network.services

import com.fenraria.common.network.requests.GJContactRequest
import com.fenraria.common.network.responses.GJResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface ContactService {

    @POST("contact")
    suspend fun contact(@Body request: GJContactRequest): Response<GJResponse>
}
