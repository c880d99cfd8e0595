package com.fenraria.common.models.common

import java.math.BigDecimal

internal class GJNotComparableCurrenciesException(
    aCurrencyISO4217: String,
    anotherCurrencyISO4217: String
) : Exception("GJMoneyValue objects with $aCurrencyISO4217 and $anotherCurrencyISO4217 are NOT comparable") {

    companion object {

        // Zero amounts are comparable whatever their currency
        @Throws(GJNotComparableCurrenciesException::class)
        fun hasToRaise(
            aMoneyValue: GJMoneyAmount,
            anotherMoneyValue: GJMoneyAmount
        ): Boolean {

            // BigDecimal equals checks scale, so only a scale-0 zero skips the check; 0.00 does
            // not.
            if (aMoneyValue.value == BigDecimal.ZERO || anotherMoneyValue.value == BigDecimal.ZERO)
                return false

            if (!(aMoneyValue hasSameCurrencyOf anotherMoneyValue))
                throw GJNotComparableCurrenciesException(
                    aMoneyValue.currencyISO4217,
                    anotherMoneyValue.currencyISO4217
                )

            // Never returns true; a mismatch is reported only by throwing.
            return false
        }

    }

}
