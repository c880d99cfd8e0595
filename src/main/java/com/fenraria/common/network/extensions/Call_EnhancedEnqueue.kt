/*
 * Extensions that let Retrofit calls take a block-built callback, run synchronously without
 * throwing, or be enqueued with no result handling. Other extensions read query strings into a
 * GJMap and turn strings into URL, URI or Android Uri values, giving null instead of throwing on
 * bad input.
 */
package com.fenraria.common.network.extensions

import android.net.Uri
import com.fenraria.common.models.common.maps.GJMap
import java.net.URI
import java.net.URL
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Builds a CallbackKt, lets the caller's block configure it, then hands it to Retrofit's own
 * enqueue overload, so CallbackKt must be a Callback<T>.
 */
inline fun <reified T : Any?> Call<T>.enqueue(callback: CallbackKt<T>.() -> Unit) {
    CallbackKt<T>()
        .also(callback)
        .let { enqueue(it) }
}

/**
 * Any exception from execute, such as a network I/O error, becomes null; a non-null result can
 * still be an HTTP error response.
 */
inline fun <reified T: Any> Call<T>.safeExecute(): Response<T>? =
    try {
        execute()
    } catch (ex: Exception) {
        null
    }

// Fire-and-forget: the result is ignored.
inline fun <reified T: Any> Call<T>.executeAsync() {
    enqueue(object : Callback<T> {
        override fun onFailure(call: Call<T>, t: Throwable) {}

        override fun onResponse(call: Call<T>, response: Response<T>) {}
    })
}

// Only "name=value" pairs with a non-empty name and value are kept.
val URL.queryParameters: GJMap
    get() = GJMap(
        this.query.orEmpty()
            .split("&")
            .asSequence()
            .map { it.split("=") }
            .map { parts -> parts.filter { it.isNotEmpty() } }
            .filter { it.size == 2 }
            .map { it.first() to it.last() }
            .toMap()
    )

// Only "name=value" pairs with a non-empty name and value are kept.
val URI.queryParameters: GJMap
    get() = GJMap(
        this.query.orEmpty()
            .split("&")
            .asSequence()
            .map { it.split("=") }
            .map { parts -> parts.filter { it.isNotEmpty() } }
            .filter { it.size == 2 }
            .map { it.first() to it.last() }
            .toMap()
    )

/**
 * An empty string gives null without parsing, and so does text that the URL constructor rejects.
 */
val String.toURLOrNull: URL?
    get() = takeIf { it.isNotEmpty() }?.let {
        try {
            URL(it)
        } catch (ex: Exception) {
            null
        }
    }

val String.toURLStringOrNull: String?
    get() = toURLOrNull?.toString()

/**
 * A syntax error makes URI.create throw IllegalArgumentException, which is turned into null here.
 */
val String.toURIOrNull: URI?
    get() = try {
        URI.create(this)
    } catch (ex: Exception) {
        null
    }

val String.toAndroidURIOrNull: Uri?
    get() = takeIf { it.isNotEmpty() }?.let {
        try {
            Uri.parse(it)
        } catch (ex: Exception) {
            null
        }
    }
