/*
 * Holds a claim amount and an active flag read from a map. The amount is kept as an integer in
 * minor units and becomes a GJMoneyAmount on first access. The model saves itself as JSON in the
 * user-info shared preferences through write. The companion reads that entry back, clears it, and
 * builds fixed claimable and not-claimable instances in the currency of GJMoneyAmount.zero.
 */
package com.fenraria.common.models

import android.content.SharedPreferences
import com.fenraria.common.models.common.GJModel
import com.fenraria.common.models.common.GJMoneyAmount
import com.fenraria.common.models.common.asMoneyValueInt
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getBool
import com.fenraria.common.models.common.maps.getInt
import com.fenraria.common.models.common.maps.getString
import com.fenraria.common.models.common.maps.toInt
import com.fenraria.common.models.common.maps.remove
import com.fenraria.common.utils.GJSharedSettings
import java.math.BigDecimal

class GJClaimData(map: GJMap) : GJModel(map), GJSharedSettingStorable {

    /*
    * e. g. '1000' for 10,00(EUR)
    */
    private val intValue: BigDecimal
            = map.getInt(kIntValue).toBigDecimal()

    /*e.g. EUR */
    private val currency = map.getString(kCurrency)

    val active = map.getBool(kActive)
    /**
     * Built once, on first access, from the minor-unit integer and the currency code.
     */
    val moneyValue: GJMoneyAmount by lazy {
        GJMoneyAmount(
            intValue.asMoneyValueInt,
            currency
        )
    }

    /**
     * active is written through toInt, not as a Boolean.
     */
    override val toMap: GJMap get() = super.toMap
        .add(kCurrency, currency)
        .add(kIntValue, intValue)
        .add(kActive, active.toInt)

    override fun toString(): String = "GJClaimData with ${moneyValue.displayableString} which has $active as active property"

    companion object: GJSharedSettingStorableStatic {
        override val sharedPreferences: SharedPreferences
            get() = GJSharedSettings.userInfoSharedPreferences

        const val sharedPreferenceKey = "ClaimData"

        @Suppress("unused")
        override fun read(): GJSharedSettingStorable? {
            // A missing entry defaults to an empty string. An empty parsed map counts as nothing
            // stored, so read returns null.
            val temporaryInput = GJMap(sharedPreferences.getString(sharedPreferenceKey, ""))
            return if (temporaryInput.isEmpty()) {
                null
            } else {
                GJClaimData(temporaryInput)
            }
        }

        override fun clear() {
            // Removes only this model's key and leaves the other entries in the user-info
            // preferences.
            sharedPreferences.remove(setOf(sharedPreferenceKey))
        }

        const val kIntValue = "int_value"
        const val kCurrency = "currency"
        const val kActive = "active"

        val claimable: GJClaimData
            get() {
                // movePointRight(2) converts the value of GJMoneyAmount.zero into minor units, the
                // same scale as intValue. For example, a value of 10.00 would be stored as 1000.
                return GJClaimData(
                    map = GJMap.withKeyValue(kIntValue, GJMoneyAmount.zero.value.movePointRight(2))
                        .add(kActive, true)
                        .add(kCurrency, GJMoneyAmount.zero.currencyISO4217)
                )
            }

        /**
         * Always a fixed amount of 0, inactive, in the currency of GJMoneyAmount.zero.
         */
        val notClaimable: GJClaimData
            get() {
                return GJClaimData(
                    map = GJMap.withKeyValue(kIntValue, 0)
                        .add(kActive, false)
                        .add(kCurrency, GJMoneyAmount.zero.currencyISO4217)
                )
            }

    }

    /**
     * Serializes toMap as JSON under the key that read uses. apply saves asynchronously, so a read
     * on another thread right away may still see the old value.
     */
    override fun write() {
        sharedPreferences
            .edit()
            .putString(sharedPreferenceKey, toMap.json)
            .apply()
    }
}
