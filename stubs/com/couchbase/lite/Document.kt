// Stands in for Couchbase Lite 3's Document and MutableDocument (com.couchbase.lite, not served here). Values are
// kept as the library keeps them: strings, numbers, booleans, null, maps with string keys and lists; a Date becomes
// its ISO-8601 string in UTC; any other type is refused.
package com.couchbase.lite

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

open class Document internal constructor(
    val id: String,
    internal val content: Map<String, Any?>,
    internal var sequence: Long?
) {
    val keys: List<String> get() = content.keys.toList()

    fun toMutable(): MutableDocument = MutableDocument(id, LinkedHashMap(content), sequence)
}

class MutableDocument internal constructor(
    id: String,
    private val values: MutableMap<String, Any?>,
    sequence: Long?
) : Document(id, values, sequence) {

    constructor(id: String) : this(id, LinkedHashMap(), null)

    fun setValue(key: String, value: Any?): MutableDocument {
        values[key] = documentValue(value)
        return this
    }

    fun remove(key: String): MutableDocument {
        values.remove(key)
        return this
    }
}

/** A deep copy of value in the form a document keeps; also used to hand stored values out. */
internal fun documentValue(value: Any?): Any? = when (value) {
    null, is String, is Number, is Boolean -> value
    is Date -> SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(value)
    is Map<*, *> -> value.entries.associateTo(LinkedHashMap<String, Any?>()) { (key, item) ->
        (key as? String ?: throw IllegalArgumentException("Document keys must be strings: $key")) to documentValue(item)
    }
    is Collection<*> -> value.map { documentValue(it) }
    is Array<*> -> value.map { documentValue(it) }
    else -> throw IllegalArgumentException("${value.javaClass.name} is not a type a document can hold")
}
