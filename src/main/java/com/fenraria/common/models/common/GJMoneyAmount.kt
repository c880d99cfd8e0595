/*
 * Represents money as a BigDecimal value plus an ISO 4217 currency code, with arithmetic,
 * comparison and formatting. Amounts built without a currency take the companion's default. That
 * default prefers the user's preferred currency and otherwise uses the device currency stored by
 * prepareWith, so prepareWith must run before that fallback is read. Adding amounts in different
 * currencies gives null, and comparing non-zero amounts in different currencies throws. Equality
 * and hashing ignore BigDecimal scale, so 1.0 and 1.00 in one currency are equal.
 */
package com.fenraria.common.models.common

import android.content.Context
import com.fenraria.common.GJEnvironment
import com.fenraria.common.models.GJCountryCode
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import java.util.Random

class GJMoneyAmount(
    val value: BigDecimal,
    val currencyISO4217: String
) {

    /**
     * Computed once on first access and cached, so 2.50 becomes -2.50 in the same currency.
     */
    val negation: GJMoneyAmount by lazy {
        GJMoneyAmount(value.negate(), currencyISO4217)
    }

    /**
     * Formats with English-locale rules. An unknown code falls back to the default currency, and a
     * failed format yields the raw value followed by NO_VALID_CURRENCY.
     */
    val displayableString: String by lazy {
        val currentLocale = Locale.ENGLISH
        NumberFormat.getCurrencyInstance(currentLocale).also {
            it.currency = currencyISO4217.toCurrencyOrDefaultCurrencyISO4217
        }.runCatching { format(value) }.getOrDefault(
            "$value" + "NO_VALID_CURRENCY"
        )
    }

    constructor(
        value: BigDecimal,
        currency: Currency
    ) : this(
        value = value, currencyISO4217 = currency.currencyCode
    )

    constructor() : this(
        value = BigDecimal.ZERO, currencyISO4217 = defaultCurrencyISO4217
    )

    constructor(value: BigDecimal?) : this(
        value = value ?: BigDecimal.ZERO, currencyISO4217 = defaultCurrencyISO4217
    )

    companion object {

        val defaultCurrencyISO4217: String
            get() {
                val userCurrency = GJEnvironment.userInfoDataSource.userInfoLiveData.value?.preferredCurrency?.currencyCode
                return userCurrency ?: devicePreferredCurrency.currencyCode
            }

        val random: GJMoneyAmount
            get() {
                // Whole-number value from 0 to 99999, in the default currency.
                return GJMoneyAmount(BigDecimal(Random().nextInt(100_000)), defaultCurrencyISO4217)
            }

        val zero: GJMoneyAmount
            get() {
                return GJMoneyAmount(
                    value = BigDecimal.ZERO,
                    defaultCurrencyISO4217
                )
            }

        // Set only by prepareWith; reading it earlier throws when no user currency is available.
        private lateinit var devicePreferredCurrency: Currency

        fun prepareWith(context: Context) {
            devicePreferredCurrency = GJCountryCode.calculatedCurrentCountryCodeFrom(context).defaultCurrency
        }

    }

    override fun toString() = displayableString

    val isZero: Boolean
        get() {
            // Goes through the scale-insensitive equals, so 0.00 in this currency counts as zero.
            return this == GJMoneyAmount(value = BigDecimal.ZERO, currencyISO4217)
        }

    fun add(moneyAmount: GJMoneyAmount): GJMoneyAmount? {
        // Mismatched currencies give null and are never converted. For example, 1.50 EUR plus 2
        // EUR gives 3.50 EUR.
        return if (moneyAmount.currencyISO4217 != currencyISO4217)
            null
        else
            GJMoneyAmount(
                value = value.add(moneyAmount.value),
                currencyISO4217 = currencyISO4217
            )
    }

    infix fun hasSameCurrencyOf(moneyAmount: GJMoneyAmount): Boolean {
        return currencyISO4217 == moneyAmount.currencyISO4217
    }

    // Throws when both amounts are non-zero and their currencies differ
    @Throws(NullPointerException::class, GJNotComparableCurrenciesException::class)
    operator fun compareTo(moneyAmount: GJMoneyAmount?): Int {
        // A null argument ranks below any amount.
        moneyAmount ?: return +1
        if (GJNotComparableCurrenciesException.hasToRaise(this, moneyAmount)) return +1
        return value.compareTo(moneyAmount.value)
    }

    @Throws(NullPointerException::class, GJNotComparableCurrenciesException::class)
    fun isGreaterOrEqualsThan(moneyAmount: GJMoneyAmount?): Boolean {
        return compareTo(moneyAmount) >= 0
    }

    @Throws(GJNotComparableCurrenciesException::class)
    fun isGreaterThan(moneyAmount: GJMoneyAmount?): Boolean {
        return compareTo(moneyAmount) >= +1
    }

    @Throws(NullPointerException::class, GJNotComparableCurrenciesException::class)
    fun isLessThan(moneyAmount: GJMoneyAmount?): Boolean {
        return compareTo(moneyAmount) < 0
    }

    override fun equals(other: Any?): Boolean {
        // An object that is not a GJMoneyAmount falls back to identity, so it never equals an
        // amount.
        val otherMoneyAmount = other as? GJMoneyAmount ?: return super.equals(other)
        return currencyISO4217 == otherMoneyAmount.currencyISO4217 &&
                value.compareTo(otherMoneyAmount.value) == 0
    }

    override fun hashCode(): Int {
        // Scale-independent, to stay consistent with equals
        val normalizedValue = if (value.signum() == 0) BigDecimal.ZERO else value.stripTrailingZeros()
        return 31 * normalizedValue.hashCode() + currencyISO4217.hashCode()
    }

    /**
     * The scale is kept, so 2.50 times 3 is 7.50.
     */
    fun multiplyByInt(i: Int): GJMoneyAmount {
        return GJMoneyAmount(
            value.multiply(BigDecimal.valueOf(i.toLong())),
            currencyISO4217
        )
    }

}
