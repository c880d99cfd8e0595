/*
 * Gathers helpers around GJMap: JSON parsing that never throws, number and boolean conversions
 * used by the getters, copying and removing SharedPreferences entries, chainable collection
 * mutators, and reflective lookup of constructors that take a GJMap or a List.
 */
package com.fenraria.common.models.common.maps

import android.app.Activity
import android.content.SharedPreferences
import android.os.Bundle
import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import java.lang.reflect.Constructor
import java.util.Collections
import java.util.HashMap

fun Gson.safeFromJson(json: String): Map<out Any, Any> {
    return try {
        this.fromJson(
            json,
            (java.util.HashMap::class.java)
        ) as Map<out Any, Any>
    } catch (e: Exception) {
        emptyMap()
    }
}

fun Gson.safeFromJson(json: JsonReader?): Map<out Any, Any> {
    // A null reader, a parse error or a JSON null result each give an empty map.
    return if (json==null) emptyMap()
    else (try {
            this.fromJson<Map<out Any, Any>?>(json, HashMap::class.java)
        } catch (e: Exception) {
            emptyMap()
        }) ?: emptyMap()
}

/**
 * toInt truncates first, so 0.5 and every negative value are false.
 */
val Number.toBool get() = this.toInt() > 0
val Boolean.toInt get() = if (this) 1 else 0
val Boolean.toActivityResult get() = if (this) Activity.RESULT_OK else Activity.RESULT_CANCELED

fun SharedPreferences.extract(keys: Collection<String>): GJMap {
    val map = GJMap()
    keys.forEach { key ->
        this.all[key]?.let { value ->
            map[key] = value
        }
    }
    return map
}

fun SharedPreferences.remove(keys: Collection<String>) {
    this.edit().apply {
        keys.forEach {
            // Inside apply, this is the Editor, so Editor.remove is called; the outer apply() then
            // commits all the removals together.
            this.remove(it)
        }
    }.apply()
}

val Bundle.toMap: GJMap
    get() {
        return GJMap(this)
    }

fun <T> MutableList<T>.append(element: T): MutableList<T> {
    this.add(element)
    return this
}

fun <T> MutableList<T>.chainabledRemove(element: T): MutableList<T> {
    this.remove(element)
    return this
}

fun <T> MutableList<T>.chainabledAdd(element: T): MutableList<T> {
    this.add(element)
    return this
}

fun <T, E> MutableMap<T, E>.chainabledPut(key: T, value: E): MutableMap<T, E> {
    this.put(key, value)
    return this
}

// <editor-fold defaultstate="collapsed" desc="Reflection">
fun Class<*>?.getMapConstructor(): Constructor<out Any>? = kotlin.runCatching { this?.getConstructor(GJMap::class.java) }.getOrNull()
val Class<*>?.listConstructor: Constructor<out Any>? get() = kotlin.runCatching { this?.getConstructor(List::class.java) }.getOrNull()

// </editor-fold>

val <T : Any> T.asSingleton: Collection<T>
    get() {
        return Collections.singleton(this)
    }
