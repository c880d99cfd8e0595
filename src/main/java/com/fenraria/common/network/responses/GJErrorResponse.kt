/*
 * Parses a failed call's error body into the common response shape and picks the most specific
 * error message from its meta.
 */
package com.fenraria.common.network.responses

import com.fenraria.common.models.common.maps.GJMap
import okhttp3.ResponseBody
import retrofit2.Response
import java.io.IOException

class GJErrorResponse : GJResponse {
    /**
     * Reading the body can throw IOException. A null body becomes an empty string before parsing.
     */
    @Throws(IOException::class)
    constructor(responseBody: ResponseBody?) : super(GJMap(responseBody?.string().orEmpty()))
    @Throws(IOException::class)
    constructor(response: Response<*>?) : this(response?.errorBody())

    /**
     * A validation error message wins over a general error message. Empty strings count as absent,
     * and the result is null when neither message has text.
     */
    val messageByPriority: String?
        get() {
            return meta.validationError?.message?.takeIf { it.isNotEmpty() }
                    ?: meta.error?.message?.takeIf { it.isNotEmpty() }
        }
}
