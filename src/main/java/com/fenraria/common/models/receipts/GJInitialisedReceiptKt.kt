package com.fenraria.common.models.receipts

// Index of the first element matching the predicate, or null if there is none
internal fun <E> Collection<E>.indexOfFirstOrNull(predicate: (E) -> Boolean): Int? {
    var index = 0
    for (item in this) {
        // The counter wraps negative past Int.MAX_VALUE items; throwing avoids returning a wrong
        // index.
        if (index < 0) throw ArithmeticException("Index overflow has happened.")
        if (predicate(item)) {
            return index
        }
        index++
    }
    return null
}
