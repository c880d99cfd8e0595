/*
 * Stores a String-keyed bag of non-null values that can be built from a map, JSON text, a
 * JsonReader or a Bundle. It can be turned back into JSON, deflated JSON, a Bundle or a string
 * map. The companion shares its two lenient Gson instances with the extension files and the
 * Retrofit converter factory. Bytes from compressedJsonByteArray or compressedJson are read back
 * by withCompressedJson or withCompressedJsonString.
 */
package com.fenraria.common.models.common.maps

import android.os.Bundle
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.stream.JsonReader
import com.fenraria.common.models.common.JSONs.GJGsonConverterFactory
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.util.Date
import java.util.UUID
import java.util.zip.Deflater
import java.util.zip.Inflater

/**
 * una clase de tipo [MutableMap] que funciona como ***bag*** de datos que se puede serializar a json
 * */
class GJMap: HashMap<String, Any> {

    constructor(): super()
    /**
     * Entries with a non-String key or a null value are skipped, so {"a":1, 2:"b", "c":null} keeps
     * only "a".
     */
    constructor(map: Map<*, *>?): super() { map?.forEach {
        val s = it.key as? String ?: return@forEach
        put(s, it.value ?: return@forEach)
    }}
    constructor(jsonReader: JsonReader): this(deserializer.safeFromJson(jsonReader))
    constructor(json: String): this(deserializer.safeFromJson(json))
    /**
     * Keys whose Bundle value is null are skipped, as in the map constructor.
     */
    constructor(bundle: Bundle?): super() { bundle?.keySet()?.forEach { key ->
        val value = bundle.get(key) ?: return@forEach
        put(key, value)
    }}


    val json: String get() = serializer.toJson(this)

    /**
     * ISO-8859-1 maps each byte to one char and back, so the compressed bytes survive the string.
     */
    val compressedJson: String get() = String(this.compressedJsonByteArray, Charsets.ISO_8859_1)

    /**
     * Serializes to JSON, encodes it with the platform default charset and deflates until
     * finished; end() in finally frees the deflater even if deflating throws.
     */
    val compressedJsonByteArray: ByteArray get() {
        val deflater = Deflater()
        try {
            val input = this.json.toByteArray(Charset.defaultCharset())
            deflater.setInput(input)
            deflater.finish()
            // The buffer matches the input size; output that needs more room just takes more loop
            // passes.
            val output = ByteArray(input.size)
            val stream = ByteArrayOutputStream()
            while (!deflater.finished()) {
                val compressedSize = deflater.deflate(output)
                stream.write(output, 0, compressedSize)
            }
            return stream.toByteArray()
        } finally {
            deflater.end()
        }
    }

    /**
     * Only String, Boolean, Int, Double and Long values are copied; nested maps, lists, Floats and
     * other types are left out.
     */
    val asBundle: Bundle get() {
        val bundle = Bundle()
        this.forEach {
            when (it.value) {
                is String -> bundle.putString(it.key, it.value as String)
                is Boolean -> bundle.putBoolean(it.key, it.value as Boolean)
                is Int -> bundle.putInt(it.key, it.value as Int)
                is Double -> bundle.putDouble(it.key, it.value as Double)
                is Long -> bundle.putLong(it.key, it.value as Long)
                else -> return@forEach
            }
        }
        return bundle
    }

    @Suppress("UNCHECKED_CAST")
    val toStringsMap: Map<String, String> get() = this.filter { this.getString(it.key, null) != null } as Map<String, String>


    /**
     * A null value leaves the map as it is, even for an existing key; returning this allows
     * chaining.
     */
    fun add(key: String, value: Any?): GJMap { value?.let { this[key] = it }; return this}

    companion object {

        internal const val defaultString                    : String  = ""
        internal const val defaultIntValue                  : Int     = 0
        internal const val defaultLongValue                 : Long    = 0L
        val defaultDate                                     : Date      = Date(0)
        val defaultUUIDValue                                : UUID    = UUID(0,0)

        //properties used for serialization and deserialization
        internal val serializer: Gson = GsonBuilder()
                .setLenient()
                .disableHtmlEscaping()
                .create()

        internal val deserializer: Gson = GsonBuilder()
                .setLenient()
                .disableHtmlEscaping()
                .create()

        val gsonConverterFactory: GJGsonConverterFactory by lazy { GJGsonConverterFactory(serializer, deserializer) }


        fun withKeyValue(key: String, value: Any?): GJMap = GJMap().add(key, value)

        fun withCompressedJson(compressedJsonByteArray: ByteArray?): GJMap {
            // Null or empty input gives an empty map without creating an Inflater.
            if (compressedJsonByteArray == null || compressedJsonByteArray.isEmpty()) return GJMap()
            val decompressor = Inflater()
            try {
                val output = ByteArray(25_000)
                decompressor.setInput(compressedJsonByteArray)
                val stream = ByteArrayOutputStream()
                while (!decompressor.finished()) {
                    val decompressedSize = decompressor.inflate(output)
                    // Stops when nothing was produced and the inflater needs input or a
                    // dictionary, so truncated data returns what was decoded instead of looping
                    // forever.
                    if (decompressedSize == 0 && (decompressor.needsInput() || decompressor.needsDictionary())) break
                    stream.write(output, 0, decompressedSize)
                }
                val decompressedData = stream.toByteArray()
                // Decodes with the platform default charset, the same one compressedJsonByteArray
                // encodes with.
                return GJMap(String(decompressedData, Charset.defaultCharset()))
            } finally {
                decompressor.end()
            }
        }

        /**
         * Converts the string back to bytes with ISO-8859-1, the same charset compressedJson uses.
         */
        fun withCompressedJsonString(compressedJson: String?): GJMap = withCompressedJson(compressedJson?.toByteArray(Charsets.ISO_8859_1))

    }
}
