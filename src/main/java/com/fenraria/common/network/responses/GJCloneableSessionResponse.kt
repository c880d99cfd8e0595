/*
 * Parses a response body's text as a session response and keeps that text so fresh copies of the
 * response can be built. from reads the body once, and getClone rebuilds a response around a new
 * body made from the saved text. This is needed because an OkHttp body can be consumed only once.
 */
package com.fenraria.common.network.responses

import com.fenraria.common.models.common.maps.GJMap
import java.io.IOException
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

class GJCloneableSessionResponse private constructor(
    private val originalResponse: Response,
    private val originalResponseBodyString: String
) : GJSessionResponse(GJMap(originalResponseBodyString)), Cloneable {

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * The content type is copied from the original body. A null original body gives an empty body
     * with no content type.
     */
    fun getClone(): Response {
        return originalResponse.newBuilder()
            .body(originalResponseBodyString.toResponseBody(contentType = originalResponse.body?.contentType()))
            .build()
    }

    companion object {
        /**
         * string() consumes and closes the body, so read later responses through getClone rather
         * than from originalResponse.
         */
        @Throws(IOException::class)
        fun from(originalResponse: Response): GJCloneableSessionResponse {
            // The body is read once and its text kept to rebuild the response later
            return GJCloneableSessionResponse(
                originalResponse = originalResponse,
                originalResponseBodyString = originalResponse.body?.string() ?: ""
            )
        }
    }
}
