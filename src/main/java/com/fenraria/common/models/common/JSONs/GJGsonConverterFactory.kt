/*
 * Connects Gson to Retrofit in both directions. A GJRequest whose isValid() is true is sent as the
 * JSON of its toMap. Any other value, an invalid request, or a null map is serialized whole by the
 * serializer Gson. Responses are parsed into a HashMap, wrapped in a GJMap and passed to the
 * constructor getMapConstructor finds on the target Class. If parsing fails, the type is not a
 * plain Class, or no constructor is found, a RuntimeException is thrown.
 */
package com.fenraria.common.models.common.JSONs

import com.google.gson.Gson
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getMapConstructor
import com.fenraria.common.network.requests.GJRequest
import java.lang.reflect.Type
import java.nio.charset.Charset
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

class GJGsonConverterFactory(private val serializer: Gson, private val deserializer: Gson)
    :Converter.Factory() {

    private val defaultCharset by lazy { Charset.forName("UTF-8") }
    /**
     * Built once on first use, which gives the content type "application/json; charset=UTF-8".
     */
    private val jsonMediaType: MediaType by lazy { "application/json; charset=${defaultCharset.name()}".toMediaTypeOrNull()!! }

    override fun requestBodyConverter(
        type: Type,
        parameterAnnotations: Array<out Annotation>,
        methodAnnotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<*, RequestBody> = Converter { value: Any ->
        val json: String? = (value as? GJRequest)?.let { if (it.isValid()) it.toMap?.json else null }
       json?.toRequestBody(jsonMediaType) ?: serializer.toJson(value).toRequestBody(jsonMediaType)
    }

    override fun responseBodyConverter(
        type: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *> = Converter { body: ResponseBody ->
        val map: HashMap<*, *>? = body.use { runCatching { deserializer.fromJson(it.charStream(), HashMap::class.java) }.getOrNull() }
        val sendItem = map?.let { (type as? Class<*>)?.getMapConstructor()?.newInstance(GJMap(map)) }
        sendItem ?: throw RuntimeException("$type has NOT a valid constructor. " +
                "GJGsonConverterFactory objects can only emit objects that define a constructor with GJMap object")
    }

}
