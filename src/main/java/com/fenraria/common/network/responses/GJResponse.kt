/*
 * Base for every response class. It holds the parsed GJMap, its JSON text and a Meta built from
 * the "meta" sub-object. Subclasses pass their map to a constructor here and then read their own
 * fields. Base fields are therefore set before any subclass initializer runs.
 */
package com.fenraria.common.network.responses

import com.google.gson.stream.JsonReader
import com.fenraria.common.models.Meta
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getMapOrEmpty
import java.net.HttpURLConnection

open class GJResponse {
    val json: String
    val map: GJMap
    val meta: Meta

    @Deprecated("use the one that accepts a GJMap instead")
    constructor(json: String) {
        this.json = json
        map = GJMap(json)
        // A missing "meta" gives an empty map, so meta is never null.
        meta = Meta(GJMap(map.getMapOrEmpty(kMeta)))
    }

    constructor(map: GJMap?) {
        // A null map becomes an empty GJMap, and json is then derived from it rather than
        // supplied.
        this.map = map ?: GJMap()
        json = this.map.json
        meta = Meta(GJMap(this.map.getMapOrEmpty(kMeta)))
    }

    /**
     * Delegates to the GJMap constructor after GJMap reads the Gson stream.
     */
    constructor(jsonReader: JsonReader) : this(GJMap(jsonReader))

    companion object {
        private const val kMeta = "meta"
        const val NoErrorCode = 0
        // HTTP status codes 400 and 401.
        val codes = listOf(
                HttpURLConnection.HTTP_BAD_REQUEST,
                HttpURLConnection.HTTP_UNAUTHORIZED
        )
    }
}
