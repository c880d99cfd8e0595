/*
 * Labels a value: String gives "string", Boolean gives "bool", and anything else gives "number".
 */
package com.fenraria.common.tracking

val Any.dataType: String
    get() = when(this) {
        is String -> "string"
        is Boolean -> "bool"
        else -> "number"
    }
