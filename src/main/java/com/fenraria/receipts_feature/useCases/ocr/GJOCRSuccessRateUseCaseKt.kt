/*
 * Provides text helpers for receipt checks: a lazily built price-line regex with a String test
 * that uses it, and a Levenshtein edit distance.
 */
package com.fenraria.receipts_feature.useCases.ocr

import com.fenraria.common.models.GJCountryCode

import java.util.Locale

import kotlin.math.min
import kotlin.text.Regex

// A word, then whitespace or currency symbols, then a price.
val Regex.Companion.priceLineRegex: Regex by lazy {
    "([a-zA-Z]+)[\\r\\n\\t\\f\\v ${
        (GJCountryCode.values().map { it.defaultCurrency })
            .map { it.getSymbol(Locale.ENGLISH) }
            .joinToString("") { "\\${it}" }
    }]+\\d{1,3}[,|.]?(\\d{1,3})?".toRegex()
}

/**
 * matches requires the whole string to fit the pattern, and strings of three or fewer characters
 * are rejected before the regex runs.
 */
val String.isAPriceLineOnReceipt: Boolean
    get() {
        return isNotEmpty() && length > 3 && Regex.priceLineRegex.matches(this)
    }

/**
 * Computes the distance with two rolling rows; for example, "ab" vs "b" gives 1. If either side is
 * empty, it returns Int.MAX_VALUE instead of the other's length.
 */
fun String.levenshtein(rhs: String): Int {
    if (this.isEmpty()) {
        return Integer.MAX_VALUE
    } else if (rhs.isEmpty()) {
        return Integer.MAX_VALUE
    }

    var lhsLength = this.length + 1
    var rhsLength = rhs.length + 1

    // Row for an empty rhs prefix: turning the first j characters into an empty string costs j
    // deletions.
    var cost = Array(lhsLength) { it }
    var newCost = Array(lhsLength) { 0 }

    for (i in 1..<rhsLength) {
        newCost[0] = i

        for (j in 1..<lhsLength) {
            val match = if (this[j - 1] == rhs[i - 1]) 0 else 1

            val costReplace = cost[j - 1] + match
            val costInsert = cost[j] + 1
            val costDelete = newCost[j - 1] + 1

            newCost[j] = min(min(costInsert, costDelete), costReplace)
        }

        // Swapping the rows means that after the loop cost holds the last row, whose final cell is
        // the answer.
        val swap = cost
        cost = newCost
        newCost = swap
    }

    return cost[lhsLength - 1]
}
