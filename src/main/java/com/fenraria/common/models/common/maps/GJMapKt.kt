/*
 * Converts lists to JSON and JSON text back to lists with GJMap's shared Gson; parse failures give
 * null.
 */
@file:JvmName("GJMapKt")

package com.fenraria.common.models.common.maps

val <E> List<E>.toJson: String get() = GJMap.serializer.toJson(this)

@Suppress("UNCHECKED_CAST")
val String.asJSONToListOrNull: List<Any>? get() = runCatching { GJMap.deserializer.fromJson(this, ArrayList::class.java) as List<Any> }.getOrNull()
