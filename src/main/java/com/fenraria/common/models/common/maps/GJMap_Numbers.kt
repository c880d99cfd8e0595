/*
 * Reads numeric and boolean values from a GJMap by trying stored forms in turn: first the exact
 * type, then a Number, then a parseable String, with a fixed default ending each chain.
 */
package com.fenraria.common.models.common.maps

import java.math.BigDecimal

// Falls back from a Boolean to a number, a numeric string and finally a "true" string
fun GJMap.getBool(key: String, defaultValue: Boolean = false): Boolean {
    return this.get(key).let {
        it as? Boolean
    } ?: this.get(key).let {
        it as? Number
    }?.toInt()?.toBool ?: this.get(key).let {
        it as? String
    }?.toIntOrNull()?.toBool ?: this.get(key).let {
        it as? String
    }?.equals("true", true) ?: return defaultValue
}

fun GJMap.getBigDecimal(key: String): BigDecimal {
    var number = this.get(key) as? BigDecimal
    if (number == null) {
        val strNumber = this.get(key) as? String
        // A null or unparseable string throws inside runCatching and becomes null, which falls
        // through to the Number path; NaN or infinite doubles also fail there and end at ZERO.
        number = kotlin.runCatching {
            BigDecimal( strNumber )
        }.getOrNull()

        if (number == null) {
            val doubleNumber = this.get(key) as? Number
            number = kotlin.runCatching {
                BigDecimal.valueOf(doubleNumber!!.toDouble())
            }.getOrNull()
        }
    }

    return number ?: BigDecimal.ZERO
}

fun GJMap.getInt(key: String): Int {
    return this.getInt(key, 0) ?: 0
}

fun GJMap.getInt(key: String, defaultValue: Int?): Int? {
    var value = this.get(key)
    val intNumber: Int? = if (value is Number) {
        value.toInt()
    } else {
        value = this.get(key)
        (value as? String)?.toIntOrNull()
    }
    return intNumber ?: defaultValue
}

fun GJMap.getLong(key: String, defaultValue: Long = 0): Long {
    return this.get(key).let {
        it as? Number
    }?.toLong() ?: this.get(key).let {
        it as? String
    }?.toLongOrNull() ?: defaultValue
}

fun GJMap.getDouble(key: String): Double {
    return this.get(key).let {
        it as? Number
    }?.toDouble() ?: this.get(key).let {
        it as? String
    }?.toDoubleOrNull() ?: 0.0
}
