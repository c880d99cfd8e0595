/*
 * Extension helpers for building amounts, summing them and resolving currencies, falling back to
 * GJMoneyAmount's default currency when a code is unusable.
 */
@file:JvmName("GJMoneyAmountKt")

package com.fenraria.common.models.common

import com.fenraria.common.utils.asCurrencyOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.math.BigDecimal
import java.util.Currency

internal val String.toCurrencyOrDefaultCurrencyISO4217: Currency
    get() {
        return runCatching { Currency.getInstance(this) }.getOrDefault(
            Currency.getInstance(GJMoneyAmount.defaultCurrencyISO4217)
        )
    }

fun Collection<BigDecimal>.toMoneyValueCollection(currencyISO4217: String = GJMoneyAmount.defaultCurrencyISO4217): Iterable<GJMoneyAmount> {
    val array = arrayListOf<GJMoneyAmount>()
    // Makes one amount per element, all in the given currency, in iteration order.
    forEach { array.addAll(setOf(GJMoneyAmount(it, currencyISO4217))) }
    return array
}

suspend fun Collection<GJMoneyAmount>.sumMoneyAmountWithCurrency(
    currencyISO4217: String? = GJMoneyAmount.defaultCurrencyISO4217
): GJMoneyAmount? = withContext(Dispatchers.Default) {
    // A null currency code yields null instead of a sum.
    currencyISO4217 ?: return@withContext null
    // Elements in another currency are skipped because add returns null, so 1 EUR, 2 USD and 3 EUR
    // summed in EUR give 4 EUR. Empty input gives zero.
    return@withContext fold(
        initial = GJMoneyAmount(value = BigDecimal.ZERO, currencyISO4217 = currencyISO4217),
        operation = { accumulator: GJMoneyAmount, element: GJMoneyAmount ->
            accumulator.add(element) ?: accumulator
        }
    )
}

val BigDecimal.asMoneyValueInt: BigDecimal
    get() {
        // Treats the value as hundredths, so 1234 becomes 12.34.
        return movePointLeft(2)
    }

val String.asCurrencyOrDefault: Currency
    get() {
        return asCurrencyOrNull ?: GJMoneyAmount.defaultCurrencyISO4217.asCurrencyOrNull!!
    }
