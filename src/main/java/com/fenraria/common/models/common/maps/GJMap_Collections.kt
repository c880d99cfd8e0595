/*
 * Reads collections from a GJMap, returning empty results for missing or mistyped values.
 */
package com.fenraria.common.models.common.maps

fun GJMap.getMapOrEmpty(key: String): Map<*, *> = this[key]?.let {
    it as? Map<*, *>?
    } ?.toMap() ?: emptyMap<String, String>()


/**
 * A String value is split on commas and trimmed, so "a, b" gives [a, b]; otherwise a List value is
 * copied.
 */
fun GJMap.getListOrEmpty(key: String): List<*> = this[key]?.let {
    (it as? String)
        ?.split(",")
        ?.map { itString -> itString.trim() }
} ?: this[key]?.let {
    it as? List<*>?
}?.toList() ?: emptyList<String>()


@Suppress("UNCHECKED_CAST")
fun <K,V> Map<K,V>.getToStringsMapOrEmpty(): Map<String, String> =
    this.filter { itToFilter -> itToFilter.value is String && itToFilter.key is String } as Map<String, String>
