/*
 * Turns strings into color ints. It reads comma-separated r,g,b triples, or hex strings that
 * Color.parseColor accepts, and falls back to null or to black.
 */
@file:JvmName("GJColorsKt")

package com.fenraria.common.utils

import android.graphics.Color

import androidx.annotation.ColorInt

@get:ColorInt
val String.toColorIntFromCSVStringOrNull: Int?
    get() = split(",")
        .dropLastWhile { it.isEmpty() }
        .map {
            it.trim()
        }.mapNotNull {
            // Parts that are not numbers are dropped before the size check, so "10,x,20,30" still
            // gives rgb(10,20,30).
            it.toIntOrNull()
        }.takeIf { it.size == 3 }?.let { (r, g, b) ->
            Color.rgb(r, g, b)
        }

@get:ColorInt
val String.toColorIntFromCSVStringOrBlack: Int
    get() = toColorIntFromCSVStringOrNull ?: Color.BLACK

@get:ColorInt
val String.toColorIntFromHexStringOrNull: Int?
    get() = runCatching { Color.parseColor(this) }.getOrNull()
