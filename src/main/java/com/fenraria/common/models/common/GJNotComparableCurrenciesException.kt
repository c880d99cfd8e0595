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

            // BigDecimal equals checks scale, so compare by sign; any zero such as 0.00 skips the
            // check.
            if (aMoneyValue.value.signum() == 0 || anotherMoneyValue.value.signum() == 0)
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
